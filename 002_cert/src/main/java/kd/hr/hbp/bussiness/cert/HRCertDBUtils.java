/*
 * Reads and writes the t_hbss_certinfo and t_hbss_certhistoryinfo tables on the hmp route for the
 * license subject groups. updateCertCountToCertInfoTable works out each group's used count through
 * HRCertCalculatorFactory and pushes it to HRCertCacheManager. It then batch-updates certinfo with
 * the raw and encoded counts and keeps one history row per group per day through
 * saveCertHistoryInfo. The other queries return maps keyed by the group id string, holding stored
 * encoded counts, percentage strings or calculator class names. getGroupUsedCountFromDB decodes
 * one group's count.
 */
package kd.hr.hbp.bussiness.cert;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.bussiness.cert.biz.HRCertCalculatorFactory;
import kd.hr.hbp.bussiness.cert.model.HRCertInfo;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 类描述：授权主体数据库操作
 **/
public final class HRCertDBUtils {

    private static final Log logger = LogFactory.getLog(HRCertDBUtils.class);

    /**
     * 允许访问本类的常规类名
     */
    private static final Set<String> allowedClassNameSet = Sets.newHashSet(
            "kd.hr.hbp.bussiness.cert.HRCertCommonHelper",
            "kd.hr.hbp.bussiness.cert.HRCertManager",
            "kd.hr.hbp.bussiness.cert.HRCertCacheManager",
            "kd.hr.hbp.bussiness.cert.HRCertCalClassLoader");

    /**
     * 从数据库查询指定主体的已用人数，查不到时返回-1
     */
    static int getGroupUsedCountFromDB(String groupId) {
        String selectSql = "select fgroupid,fusedcountstring from t_hbss_certinfo where fgroupid = ?";
        DataSet dataSet = HRDBUtil.queryDataSet("hrcertgroupquery", DBRoute.of("hmp"), selectSql, new Object[]{groupId});
        // -1 means no row was found, or the decoded value was empty. If several rows match, the
        // last non-empty one wins.
        int usedcount = -1;
        for(Row row :dataSet) {
            String usedCoutStr = HRCertUtils.decode4Cache(row.getString("fusedcountstring"));
            // Decoding comes before the emptiness check, so an encoded value that decodes to empty
            // keeps -1. Decoded text that is not a number makes Integer.parseInt throw.
            if(!HRStringUtils.isEmpty(usedCoutStr))
                usedcount = Integer.parseInt(usedCoutStr);
        }
        dataSet.close();
        return usedcount;
    }

    /**
     * 更新已用人数到数据库并返回更新到库的数据
     */
    static Map<String, String> updateCertCountToCertInfoTable() {
        // Checks the caller against allowedClassNameSet before any counting is done. What a
        // mismatch leads to is decided inside HRCertUtils.
        HRCertUtils.isAllowedClassName(allowedClassNameSet);
        List<Object[]> groupDataList = new ArrayList<>(16);
        Map<String, String> currentGroupMap = new HashMap<>(16);
        // Each group is handled on its own. A calculator failure is logged, and that group is left
        // out of both the batch and the returned map, so the other groups still update.
        HRCertConstant.GROUP_ID_SET.forEach(groupId -> {
            try {
                int usedCertCount = HRCertCalculatorFactory.getInstance(groupId)
                        .calculateUsedCertCount(groupId);
                // Despite its name, this variable holds the encoded form that goes into
                // fusedcountstring and into the returned map.
                String decodeUsedCertCount = HRCertUtils.encode4Cache(String.valueOf(usedCertCount));
                // The cache gets the new count before the database batch runs, so it keeps that
                // count even if the batch below fails.
                HRCertCacheManager.updateUsedCertCount(groupId,usedCertCount);
                // The order of this row matters: index 0 is the raw count, 1 the encoded count, 2
                // the timestamp and 3 the group id as a Long. updateSql binds them in this order,
                // and saveCertHistoryInfo reads them by these indexes.
                groupDataList.add(new Object[]{usedCertCount, decodeUsedCertCount, new Date(), Long.valueOf(groupId)});
                currentGroupMap.put(groupId,decodeUsedCertCount);
            } catch (Exception e) {
                logger.error("kd.hr.hbp.bussiness.cert.HRCertDBUtils.updateCertCountToCertInfoTable "
                        + "groupId : {}, get cert calculator error!", groupId);
                logger.error(e);
            }
        });
        // Skipped when every group failed, so no empty batch is sent and the returned map is
        // empty.
        if(groupDataList.size()>0){
            String updateSql = "update t_hbss_certinfo set fusedcount=? , fusedcountstring=? ,fmodifytime=?  where fgroupid=?";
            HRDBUtil.executeBatch(DBRoute.of("hmp"), updateSql,groupDataList);
            // History errors are only logged, so the certinfo update stays and the map is still
            // returned.
            try {
                saveCertHistoryInfo(groupDataList);
            } catch (Exception e) {
                logger.error("kd.hr.hbp.bussiness.cert.HRCertDBUtils.saveCertHistoryInfo error!");
                logger.error(e);
            }
        }
        return currentGroupMap;
    }

    /**
     * 保存历史信息：今日已有记录且人数更大时更新，否则新增
     */
    private static void saveCertHistoryInfo(List<Object[]> groupDataList){
        List<Object[]> groupInsertHistoryDataList = new ArrayList<>(16);
        List<Object[]> groupUpdateHistoryDataList = new ArrayList<>(16);
        // 获取当前用户
        RequestContext requestContext = RequestContext.get();
        // Holds today's history rows keyed by Long group id. If a group has several rows, the last
        // one read replaces the earlier ones.
        Map<Long, HRCertInfo> groupUsedCount = getTodayMaxUsedCountFromDB();
        for (Object[] obj : groupDataList) {
            // A group that already has a row today is updated only when the new count is larger.
            // For example, a stored 40 with a new 45 is updated, while a new 38 or 40 changes
            // nothing. A group with no row today gets a new row.
            if (obj[3] instanceof Long && groupUsedCount.containsKey(obj[3])) {
                if (groupUsedCount.get(obj[3]).getUsedCount() < (int) obj[0]) {
                    // The values follow updateSql's order: count, encoded count, modify time,
                    // modifier, then the fid of today's row.
                    groupUpdateHistoryDataList.add(new Object[]{obj[0], obj[1], obj[2],
                            requestContext.getCurrUserId(),groupUsedCount.get(obj[3]).getId()});
                }
            }else {
                // The batch timestamp serves as both create and modify time, and the current user
                // as both creator and modifier, in the column order of insertSql.
                groupInsertHistoryDataList.add(new Object[]{DBServiceHelper.genGlobalLongId(), requestContext.getCurrUserId(),
                        obj[2],requestContext.getCurrUserId(),obj[2], obj[3], obj[0], obj[1]});
            }
        }
        if (groupInsertHistoryDataList.size() > 0) {
            String insertSql = "insert into t_hbss_certhistoryinfo(fid, fcreatorid, fcreatetime, fmodifierid, "
                    + "fmodifytime, fgroupid, fusedcount, fusedcountstring) values (?,?,?,?,?,?,?,?)";
            HRDBUtil.executeBatch(DBRoute.of("hmp"), insertSql, groupInsertHistoryDataList);
        }

        if (groupUpdateHistoryDataList.size() > 0) {
            String updateSql = "update t_hbss_certhistoryinfo  set fusedcount = ?,"
                    + "fusedcountstring = ?, fmodifytime =?, fmodifierid =? where fid = ? ";
            HRDBUtil.executeBatch(DBRoute.of("hmp"), updateSql, groupUpdateHistoryDataList);
        }
    }
    /**
     * 从数据库获取最新的主体当前信息
     */
    static Map<String, String> getCurrentCertCountFromDB() {
        // The ids are joined unquoted into the IN list, so this depends on them being numeric.
        // Values come back still encoded, keyed by fgroupid read as a string.
        String selectSql = "select fgroupid,fusedcountstring from t_hbss_certinfo where fgroupid in" +
                " (" + String.join(",", HRCertConstant.GROUP_ID_SET) + ")";
        DataSet dataSet = HRDBUtil.queryDataSet("hrCertGroupUsedCountQuery", DBRoute.of("hmp"),
                selectSql, null);
        Map<String, String> groupDbResMap = new HashMap<>(16);
        for(Row row :dataSet) {
            groupDbResMap.put(row.getString("fgroupid"),row.getString("fusedcountstring"));
        }
        dataSet.close();
        return groupDbResMap;
    }

    /**
     * 从数据库获取各主体的比例字符串
     */
    static Map<String, String> getGroupCertPctStringFromDB() {
        // Groups whose fpctstring is null are filtered out, so callers see a missing key rather
        // than a null value.
        String selectSql = "select fgroupid,fpctstring from t_hbss_certinfo where fgroupid in" +
                " (" + String.join(",", HRCertConstant.GROUP_ID_SET) + ") and fpctstring is not null";
        DataSet dataSet = HRDBUtil.queryDataSet("hrCertGroupPCTQuery", DBRoute.of("hmp"),
                selectSql, null);
        Map<String, String> groupDbResMap = new HashMap<>(16);
        for(Row row :dataSet) {
            groupDbResMap.put(row.getString("fgroupid"),row.getString("fpctstring"));
        }
        dataSet.close();
        return groupDbResMap;
    }

    /**
     * 查询各主体今日的历史记录
     */
    private static Map<Long, HRCertInfo> getTodayMaxUsedCountFromDB() {
        // The curdate() filter keeps only rows created after the start of the current database
        // date, which limits the result to today's history.
        String selectSql = "select thc.fgroupid,thc.fid,thc.fusedcount from t_hbss_certhistoryinfo thc where " +
                "thc.fgroupid in ("+String.join(",",HRCertConstant.GROUP_ID_SET)+") and " +
                " thc.fcreatetime > curdate()";
        DataSet dataSet = HRDBUtil.queryDataSet("hrcertgrouphistoryquery",
                DBRoute.of("hmp"), selectSql, null);
        Map<Long, HRCertInfo> groupDbResMap = new HashMap<>(16);
        for (Row row: dataSet) {
            HRCertInfo certInfo = new HRCertInfo();
            certInfo.setId(row.getLong("fid"));
            certInfo.setUsedCount(row.getLong("fusedcount"));
            // The key is read as a Long so that it matches the Long group ids that
            // saveCertHistoryInfo looks up.
            groupDbResMap.put(row.getLong("fgroupid"), certInfo);
        }
        dataSet.close();
        return groupDbResMap;
    }

    /**
     * 从数据库获取最新的各主体使用的动态编译类
     */
    static Map<String, String> getGroupUsedCalClass() {
        // Unlike the other queries, this one reads every row in the table, not only the groups in
        // GROUP_ID_SET. A null fcalclass is stored in the map as a null value.
        String selectSql = "select fgroupid,fcalclass from t_hbss_certinfo";
        DataSet dataSet = HRDBUtil.queryDataSet("hrcertgroupquery",
                DBRoute.of("hmp"), selectSql, null);
        Map<String, String> groupCalClassMap = new HashMap<>(16);
        for(Row row :dataSet) {
            groupCalClassMap.put(row.getString("fgroupid"), row.getString("fcalclass"));
        }
        dataSet.close();
        return groupCalClassMap;
    }
}
