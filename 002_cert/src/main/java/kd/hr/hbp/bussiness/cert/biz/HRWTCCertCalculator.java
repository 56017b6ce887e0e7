/*
 * Counts and lists the people who use a work-hour entitlement group by reading "wtbs_certdetail"
 * rows for the group, and releases that usage through the "wtc" business service. Both getData and
 * the filtered path of getRealCount join detail rows on pid to current-version "hrpi_person" rows
 * on personindexid. calculateUsedCertCount passes a null filter, so it always takes the plain row
 * count. Each method opens and closes its own DataSets and shares no state.
 */
package kd.hr.hbp.bussiness.cert.biz;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;

/**
 * 工时计算器
 */
final class HRWTCCertCalculator implements IHRCertCalculator {

    /**
     * Detail entity whose rows carry pid and groupid; one row per use of the group.
     */
    public final static String WORKHOUR_CERTENTITY = "wtbs_certdetail";
    /**
     * Entity type used only to build the returned member rows and the typed empty result.
     */
    private static final String KEY_ENTITYNAME_CERRGROUPMEMBER = "hbss_certmember";

    /**
     * Field on each returned row holding its position across all pages.
     */
    private static final String KEY_SEQNUMBER = "seqnumber";

    /**
     * 获取实际用证数量，从工时中获取
     *
     * @param groupId 权益组ID
     * @return 已使用的数量
     */
    @Override
    public int calculateUsedCertCount(String groupId) {
        // Called for its effect before counting; any return value is ignored.
        HRCertCalculatorFactory.isAllowedClassName();
        // 工时的人数实际上是cert_detail数据
        return getRealCount(groupId, null);
    }

    /**
     * 获取工时用证人员列表
     *
     * @param groupId 权益组key
     * @param filters 需要过滤的人员条件
     * @param start   开始
     * @param limit   数据条目
     * @return 用证人员列表
     */
    @Override
    public DynamicObjectCollection getData(String groupId, List<QFilter> filters, int start, int limit) {
        // Built without an entity type; replaced by a typed empty collection below when nothing
        // matches.
        DynamicObjectCollection doc = new DynamicObjectCollection();
        // Declared outside the try so the finally block can close whichever queries were opened.
        DataSet ds1 = null, ds2 = null, tmp = null;
        try {
            // 权益组使用人员过滤
            QFilter certFilter = QFilter.of("groupid=?", groupId);
            // 基础权益人员数
            ds1 = QueryServiceHelper.queryDataSet("algokey1", WORKHOUR_CERTENTITY, "pid", new QFilter[]{certFilter}, null).distinct();
            // iscurrentversion 这个权益在工时表中没有，
            filters.add(new QFilter("iscurrentversion","=","1"));
            // 过滤人员信息
            ds2 = QueryServiceHelper.queryDataSet("algokey2", "hrpi_person", "personindexid,name,number ", filters.toArray(new QFilter[]{}), null);
            // 联立获取人员，分页
            tmp = ds1.join(ds2).on("pid", "personindexid")
                    .select(new String[]{}, new String[]{"name", "number"}).finish().limit(start, limit);
            // Starts at the page offset, and incrementAndGet numbers rows from 1: with start 20,
            // the first row on the page gets 21.
            AtomicInteger idx = new AtomicInteger(start);
            // 工时权益人员对象
            while (tmp.hasNext()) {
                Row row = tmp.next();
                DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(KEY_ENTITYNAME_CERRGROUPMEMBER);
                dObject.set("name", row.getString("name"));
                dObject.set("number", row.getString("number"));
                dObject.set(KEY_SEQNUMBER, idx.incrementAndGet());
                doc.add(dObject);
            }
        } finally {
            // Closed in reverse order of creation: the joined result first, then its two sources.
            if (tmp != null) {
                tmp.close();
            }
            if (ds2 != null) {
                ds2.close();
            }
            if (ds1 != null) {
                ds1.close();
            }
        }
        // An empty page still returns a collection typed as the member entity, so callers can read
        // its type.
        if (doc.size() < 1) {
            return new DynamicObjectCollection(new DynamicObjectType(KEY_ENTITYNAME_CERRGROUPMEMBER), null);
        }
        return doc;
    }

    /**
     * 有过滤条件时用关联查询
     * 获取总数量
     *
     * @param groupId 权益组ID
     * @param filter  过滤条件
     * @return 当前真正存在的人员数量
     */
    @Override
    public int getRealCount(String groupId, List<QFilter> filter) {
        // Applied on both paths so only rows of this group are counted.
        QFilter groupFilter = QFilter.of("groupid=?", groupId);
        // With no person filter, the result is a plain row count, not a count of distinct people:
        // two detail rows with the same pid count as 2.
        if (null == filter || filter.size() <= 0) {
            return ORM.create().count("BusinessDataServiceHelper_count", WORKHOUR_CERTENTITY, new QFilter[]{groupFilter});
        }
        int count = 0;
        DataSet ds1 = null, ds2 = null;
        try {
            // 先获取权益使用人员
            ds1 = QueryServiceHelper.queryDataSet("algokey1", WORKHOUR_CERTENTITY, "pid", new QFilter[]{groupFilter}, null);
            // iscurrentversion 这个权益在工时表中没有，
            filter.add(new QFilter("iscurrentversion","=","1"));
            // 再获取HCM中的人员
            ds2 = QueryServiceHelper.queryDataSet("algokey2", "hrpi_person", "personindexid,name,number ", filter.toArray(new QFilter[]{}), null);
            // ==得到联合的人员，按人员去重计数
            count = ds1.join(ds2).on("pid", "personindexid")
                    .select(new String[]{}, new String[]{"name", "number", "personindexid"}).finish().count("personindexid",true);
        } finally {
            // 关闭查询
            if (ds2 != null) {
                ds2.close();
            }
            if (ds1 != null) {
                ds1.close();
            }
        }
        // Stays 0 if the joined data set yields no rows.
        return count;
    }

    /**
     * 回收工时权益
     *
     * @param groupId 权益组ID
     * @return 执行结果
     */
    @Override
    public Map<String, Object> updateBizAssignData(String groupId) {
        // Permission check for the group; a null result counts the same as FORBIDDEN.
        Map<String,String> map = HRCertCommonHelper.verifyCertCount(groupId);
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(4);
        // Only a non-null result whose infoType is not FORBIDDEN lets the service call go ahead.
        if (null != map && !HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(map.get("infoType"))) {
            resultMap.put("exeFlag", true);
            resultMap.put("msg", "excute wtc licenseService");
        } else {
            resultMap.put("exeFlag", false);
            resultMap.put("msg", "verifyCertCount return FORBIDDEN");
            // Returns early, so the wtc service is never invoked for a forbidden group.
            return resultMap;
        }
        // Runs after the success flag is already set, so "exeFlag" true means the call was made,
        // not that it worked; an exception here propagates and no map is returned.
        HRMServiceHelper.invokeBizService("wtc", "wtbs", "ILicenseService", "updateCertDetail", new Object[]{groupId});
        return resultMap;
    }
}
