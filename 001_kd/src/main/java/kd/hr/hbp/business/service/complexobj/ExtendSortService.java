/*
 * Resolves primary keys of sort settings and the names of the business sort entity or table for a
 * database route. Custom sort keys are cached per instance in allPkCache. initAllPK4Cache can
 * preload them in bulk, and getCustomSortPk falls back to a single-row query on a cache miss.
 * Common sort keys are queried on every call. When a table lookup is given an app number and the
 * route has no sort table, the search widens to every route of apps in the same business cloud,
 * but only when there are several routes and all share one database sharing id. checkSortTable
 * probes a table by selecting its expected columns.
 */
package kd.hr.hbp.business.service.complexobj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.DBConfigUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

public class ExtendSortService {
    private static final Log LOGGER = LogFactory.getLog(ExtendSortService.class);
    /**
     * rptmanageId:rptfieldid
     */
    private final Map<String, Long> allPkCache;
    private final HRBaseServiceHelper customSortHelper = new HRBaseServiceHelper("hrptmc_customsort");
    private final HRBaseServiceHelper commonSortHelper = new HRBaseServiceHelper("hrptmc_commonsort");

    public ExtendSortService() {
        this.allPkCache = new HashMap<>(16);
    }

    public void initAllPK4Cache(Set<Long> rptPks, Set<Long> rptFieldPks) {
        // Both filters apply together, so the query loads every record whose report is in rptPks
        // and whose field is in rptFieldPks.
        QFilter rptQfilter = new QFilter("rptmanage", QCP.in, rptPks);
        QFilter rptFieldQfilter = new QFilter("rptfieldid", QCP.in, rptFieldPks);
        QFilter[] qFilters = {rptQfilter, rptFieldQfilter};
        DynamicObject[] dynamicObjects = this.customSortHelper.queryOriginalArray("id,rptmanage,rptfieldid", qFilters);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The key is built from getString values, while getCustomSortPk builds it from Long
            // values, so both must render the same decimal digits to hit.
            allPkCache.put(dynamicObject.getString("rptmanage") + ":" + dynamicObject.getString("rptfieldid"), dynamicObject.getLong("id"));
        }
    }

    public Long getCustomSortPk(Long rptPk, Long rptFieldPk) {
        Long pk = this.allPkCache.get(rptPk + ":" + rptFieldPk);
        // A miss that finds no record is not cached, so a missing pair is queried again on every
        // call.
        if (pk == null) {
            QFilter rptQfilter = new QFilter("rptmanage", QCP.equals, rptPk);
            QFilter rptFieldQfilter = new QFilter("rptfieldid", QCP.equals, rptFieldPk);
            QFilter[] qFilters = {rptQfilter, rptFieldQfilter};
            DynamicObject dynamicObject = this.customSortHelper.queryOriginalOne("id,rptmanage,rptfieldid", qFilters);
            if (dynamicObject != null) {
                pk = dynamicObject.getLong("id");
                allPkCache.put(dynamicObject.getString("rptmanage") + ":" + dynamicObject.getString("rptfieldid"), pk);
            }
        }
        return pk;
    }

    /**
     * 获取常用类型排序主键
     *
     * @param entityNumber 实体编号
     * @param field        字段
     * @param localId      locale
     * @return 主键
     */

    public Long getCommonSortPk(String entityNumber, String field, String localId) {
        QFilter qFilter = new QFilter("entitynumber", QCP.equals, entityNumber);
        qFilter.and(new QFilter("entityfield", QCP.equals, field));
        // With an empty localId the locale is not filtered, so a record of any locale can match.
        if (HRStringUtils.isNotEmpty(localId)) {
            qFilter.and(new QFilter("locale", QCP.equals, localId));
        }
        DynamicObject dynamicObject = this.commonSortHelper.queryOriginalOne("id,valuetype", qFilter.toArray());
        Long commonPk = null;
        if (dynamicObject != null) {
            commonPk = dynamicObject.getLong("id");
        }
        return commonPk;
    }

    public String getBizSortEntityByDbRouteKey(String dbRouteKey, String sortType) {
        // Passes no app number, so this lookup never widens to other routes.
        return getBizSortEntityDynamicObject(null, dbRouteKey, sortType, "entity");
    }

    public String getBizSortTableByDbRouteKey(String dbRouteKey, String sortType) {
        return getBizSortEntityDynamicObject(null, dbRouteKey, sortType, "table");
    }

    /**
     * Unlike the two-argument form, this one can fall back to the routes of the same business
     * cloud when the given route has no match.
     */
    public String getBizSortTableByDbRouteKey(String appNumber, String dbRouteKey, String sortType) {
        return getBizSortEntityDynamicObject(appNumber, dbRouteKey, sortType, "table");
    }

    private String getBizSortEntityDynamicObject(String appNumber, String dbRouteKey, String sortType, String type) {
        String result = getBizSortEntityDynamicObject(Collections.singletonList(dbRouteKey), sortType, type);
        if (HRStringUtils.isEmpty(result) && HRStringUtils.isNotEmpty(appNumber)) {
            List<String> allDBRoutes = querySameCloudAllDBRoute(appNumber);
            // A single route would only repeat the first lookup, and routes with different sharing
            // ids are not searched together.
            if (allDBRoutes.size() > 1 && allInOne(allDBRoutes)) {
                result = getBizSortEntityDynamicObject(allDBRoutes, sortType, type);
                LOGGER.info(" query bizsortentity by same appNumber : {}, dbroute: {}, sorttable: {}", appNumber, dbRouteKey, result);
            }
        }
        return result;
    }

    private String getBizSortEntityDynamicObject(List<String> dbRouteKeys, String sortType, String type) {
        String result = null;
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrptmc_bizsortentity");
        QFilter dbRouteKeyFilter;
        // A list of one key uses equality; longer lists use an in filter.
        if (dbRouteKeys.size() == 1) {
            dbRouteKeyFilter = new QFilter("dbroutekey", QCP.equals, dbRouteKeys.get(0));
        } else {
            dbRouteKeyFilter = new QFilter("dbroutekey", QCP.in, dbRouteKeys);
        }
        QFilter sortTypeFilter = new QFilter("sorttype", QCP.equals, sortType);
        QFilter[] qFilters = {dbRouteKeyFilter, sortTypeFilter};
        DynamicObject dynamicObject = hrBaseServiceHelper.loadDynamicObject(qFilters);
        if (dynamicObject != null) {
            // "entity" returns the sortentity value; any other type returns sorttable.
            if ("entity".equals(type)) {
                result = dynamicObject.getString("sortentity");
            } else {
                result = dynamicObject.getString("sorttable");
            }
        }
        return result;
    }

    /**
     * The first route's sharing id is the reference, and any route whose id differs makes the
     * result false, e.g. ids A, A, B give false.
     */
    private boolean allInOne(List<String> allDBRoutes) {
        DBConfigUtil dbConfigUtil = new DBConfigUtil();
        String sharingId = null;
        for (String allDBRoute : allDBRoutes) {
            String curSharingId = dbConfigUtil.getDBConfigSharingId(allDBRoute);
            if (sharingId == null) {
                sharingId = curSharingId;
            }
            if (!HRStringUtils.equals(sharingId, curSharingId)) {
                return false;
            }
        }
        return true;
    }

    private List<String> querySameCloudAllDBRoute(String appNumber) {
        // Selects the distinct routes of all apps whose business cloud matches that of the given
        // app, the app's own route included.
        String sql = "SELECT DISTINCT T1.FDBROUTE FROM T_META_BIZAPP T1 WHERE EXISTS ( SELECT 1 FROM T_META_BIZAPP T2 WHERE T2.FNUMBER = ? AND T1.FBIZCLOUDID = T2.FBIZCLOUDID)";
        return HRDBUtil.query(DBRoute.meta, sql, new Object[]{appNumber}, (rs) -> {
            List<String> allData = new ArrayList<>(10);
            while (rs.next()) {
                allData.add(rs.getString("FDBROUTE"));
            }
            return allData;
        });
    }

    /**
     * 校验排序表
     */
    public boolean checkSortTable(String dbRouteKey, String bizSortTable) {
        // Only proves that the table exists with these columns on that route; the rows read are
        // discarded.
        String confirmSql = "select top 1 fid,fstring,flong,findex,fentitysortfieldid from " + bizSortTable;
        try {
            HRDBUtil.query(DBRoute.of(dbRouteKey), confirmSql, new Object[0], (rs) -> null);
            return true;
        } catch (Exception e) {
            return false;
        }

    }
}
