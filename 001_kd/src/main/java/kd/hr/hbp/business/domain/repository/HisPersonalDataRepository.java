/*
 * Static queries over history-versioned personal data entities, reached through an
 * HRBaseServiceHelper, plus plain SQL against an entity's "_U" use-org table. Some methods map
 * between boid and masterid, mostly over current versions (iscurrentversion '1'). Others load or
 * test historical versions (iscurrentversion '0') by data status and version source, or find the
 * earliest bsed per boid. The rest look up an org's parent and an entity's control view, and read
 * or repoint the dataid an org uses. Every DataSet is closed in a finally block, and the class
 * keeps no state, so the methods can be called in any order.
 */
package kd.hr.hbp.business.domain.repository;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EnumHisVersionSource;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;

public class HisPersonalDataRepository {


    /**
     * Maps boid to masterid for the current version of each given boid. Rows are stored without a
     * null or zero check, and if two current rows share a boid the later one overwrites the
     * earlier.
     */
    public static Map<Long, Long> getMasterIdBoIds( HRBaseServiceHelper serviceHelper, Set<Long> boIds) {
        QFilter boIDFilter = new QFilter("boid", QCP.in, boIds);
        // The char '1' marks the current version; the historical loaders below use '0'.
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, '1');
        Map<Long, Long> mapBoIdAndMasterId = new HashMap<>(16);
        DataSet dataSet = null;
        try {
            dataSet = serviceHelper.queryDataSet(HisPersonalDataRepository.class.getName() + ".getPersonalBoIdByBoIds", "boid,masterid", new QFilter[]{boIDFilter, isCurrentFilter});
            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long boId = row.getLong("boid");
                    Long masterId = row.getLong("masterid");
                    mapBoIdAndMasterId.put(boId, masterId);
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return mapBoIdAndMasterId;
    }


    /**
     * Maps boid to masterid for current rows that point at the given masters, skipping rows whose
     * boid is itself one of the masters. For example, with masterIds {100} and current rows (boid
     * 100, master 100) and (boid 200, master 100), the result is {200=100}.
     */
    @ExcludeFromJacocoGeneratedReport
    public static Map<Long, Long> getCurrentBoIdsByMasterId( HRBaseServiceHelper serviceHelper, Set<Long> masterIds) {
        QFilter boIDFilter = new QFilter("boid", QCP.not_in, masterIds);
        QFilter masterIdFilter = new QFilter("masterid", QCP.in, masterIds);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, '1');
        Map<Long, Long> mapBoIdAndMasterId = new HashMap<>(16);
        DataSet dataSet = null;
        try {
            dataSet = serviceHelper.queryDataSet(HisPersonalDataRepository.class.getName() + ".getCurrentBoIdsByMasterId", "masterid,boid", new QFilter[]{boIDFilter, masterIdFilter, isCurrentFilter});
            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long boId = row.getLong("boid");
                    Long masterId = row.getLong("masterid");
                    // Rows with a null or zero boid or masterid are dropped instead of being
                    // stored.
                    if (boId != null && boId != 0L && masterId != null && masterId != 0L) {
                        mapBoIdAndMasterId.put(boId, masterId);
                    }
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return mapBoIdAndMasterId;
    }


    /**
     * Same filters as getCurrentBoIdsByMasterId but returns only the boids, as a list. Null and
     * zero boids are dropped, and duplicates are not removed.
     */
    public static List<Long> getBoIdListByMasterId(HRBaseServiceHelper serviceHelper,List<Long> masterIds) {
        QFilter boIDFilter = new QFilter("boid", QCP.not_in, masterIds);
        QFilter masterIdFilter = new QFilter("masterid", QCP.in, masterIds);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, '1');
        List<Long> setBoIdAndMasterId = new ArrayList<>(16);
        DataSet dataSet = null;
        try {
            dataSet = serviceHelper.queryDataSet(HisPersonalDataRepository.class.getName() + ".getCurrentBoIdsByMasterId", "boid", new QFilter[]{boIDFilter, masterIdFilter, isCurrentFilter});
            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long boId = row.getLong("boid");
                    if (boId != null && boId != 0L) {
                        setBoIdAndMasterId.add(boId);
                    }
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return setBoIdAndMasterId;
    }


    @ExcludeFromJacocoGeneratedReport
    public static Map<Long, Long> getCurrentMasterIdsByBoIds(HRBaseServiceHelper serviceHelper, Set<Long> boIdSet) {
        // Filters on the row id rather than boid and has no current-version filter. The map is
        // keyed by masterid with boid as the value, the reverse of the variable name. When several
        // ids share one master, the last row read wins.
        QFilter boIDFilter = new QFilter("id", QCP.in, boIdSet);
        Map<Long, Long> mapBoIdAndMasterId = new HashMap<>(16);
        DataSet dataSet = null;
        try {
            dataSet = serviceHelper.queryDataSet(HisPersonalDataRepository.class.getName() + ".getCurrentBoIdsByMasterId", "masterid,boid", new QFilter[]{boIDFilter});
            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long boId = row.getLong("boid");
                    Long masterId = row.getLong("masterid");
                    if (boId != null && boId != 0L && masterId != null && masterId != 0L) {
                        mapBoIdAndMasterId.put(masterId, boId);
                    }
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return mapBoIdAndMasterId;
    }


    /**
     * 获取沉淀入口创建的待生效、生效中、已失效的人员数据版本
     *
     * @param needSyncData 是否需要同步非沉淀的数据，true需要，false不需要
     */
    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] loadSinkPersonalEffVersionByBoIds(HRBaseServiceHelper serviceHelper, Set<Long> boIds, boolean needSyncData) {
        // A null helper or an empty entity name yields an empty array instead of a query.
        if (serviceHelper == null) {
            return new DynamicObject[0];
        }
        String entityNumber = serviceHelper.getEntityName();
        if (StringUtils.isEmpty(entityNumber)) {
            return new DynamicObject[0];
        }
        QFilter boIDFilter = new QFilter("boid", QCP.in, boIds);
        // '0' selects historical versions, limited to the to-be-effective, effective and
        // invalidated statuses.
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, '0');
        QFilter statusFilter = new QFilter("datastatus", QCP.in, Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                EnumHisDataVersionStatus.EFFECTING.getStatus(),
                EnumHisDataVersionStatus.INVALIDED.getStatus()));

        // Only entities that have an init-status field get the extra filter, which excludes rows
        // whose initstatus is "0" or "1".
        boolean hasInitStatus = HisCommonService.getInstance().hasInitStatusFiled(null, serviceHelper.getEntityName());
        QFilter qFilterInitComplete = null;
        if (hasInitStatus) {
            qFilterInitComplete = new QFilter("initstatus", QCP.not_in, Arrays.asList("0", "1"));
        }
        // With needSyncData true, versions from every source are returned; with false, only those
        // whose versionsource is ORIGIN_DATA_SINK.
        if (needSyncData) {
            if (hasInitStatus && qFilterInitComplete != null) {
                return serviceHelper.loadDynamicObjectArray(boIDFilter, isCurrentFilter, statusFilter, qFilterInitComplete);
            } else {
                return serviceHelper.loadDynamicObjectArray(boIDFilter, isCurrentFilter, statusFilter);
            }
        } else {
            // 只获取沉淀的数据
            QFilter onlySinkDataFilter = new QFilter("versionsource", QCP.equals, EnumHisVersionSource.ORIGIN_DATA_SINK.getType());
            if (hasInitStatus && qFilterInitComplete != null) {
                return serviceHelper.loadDynamicObjectArray(boIDFilter, isCurrentFilter, statusFilter, onlySinkDataFilter, qFilterInitComplete);
            } else {
                return serviceHelper.loadDynamicObjectArray(boIDFilter, isCurrentFilter, statusFilter, onlySinkDataFilter);
            }
        }
    }


    /**
     * 获取多个boId中非沉淀入口创建的待生效、生效中、已失效的人员数据版本
     */
    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] loadNoSinkPersonalEffVersionByBoIds( HRBaseServiceHelper serviceHelper, Set<Long> boIds) {
        if (serviceHelper == null) {
            return new DynamicObject[0];
        }
        QFilter boIDFilter = new QFilter("boid", QCP.in, boIds);
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, '0');// 历史
        QFilter statusFilter = new QFilter("datastatus", QCP.in,
                Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));
        // 只获取非沉淀的数据
        QFilter onlySinkDataFilter = new QFilter("versionsource", QCP.not_equals, EnumHisVersionSource.ORIGIN_DATA_SINK.getType());
        return serviceHelper.loadDynamicObjectArray(boIDFilter, isCurrentFilter, statusFilter, onlySinkDataFilter);
    }


    /**
     * 获取组织当前有效上级组织
     */
    @ExcludeFromJacocoGeneratedReport
    public static Long getOrgParentId(long orgId, String treeType) {
        // Loads org-structure rows for the org within the tree view whose number is treeType and
        // returns the first row's parent id, or null when no row matches.
        QFilter fOrg = new QFilter("org", QCP.equals, orgId);
        QFilter fTreetype = new QFilter("view.number", QCP.equals, treeType);


        QFilter[] qFilters = new QFilter[]{fTreetype, fOrg};
        DynamicObject[] dosAlls = BusinessDataServiceHelper.load("bos_org_structure",
                "id,parent,parent.id,parent.name",
                qFilters);
        if (dosAlls != null && dosAlls.length > 0) {
            DynamicObject obj = dosAlls[0];
            return obj.getLong("parent.id");
        }
        return null;

    }


    /**
     * 获取视图
     */
    @ExcludeFromJacocoGeneratedReport
    public static Long getView(String entityNumber) {
        // Reads the control view id from the first control-strategy row whose basedataid_id equals
        // the entity number. Returns null when there is no row.
        QFilter qFilter = new QFilter("basedataid_id", QCP.equals, entityNumber);

        QFilter[] qFilters = new QFilter[]{qFilter};

        DynamicObject[] dosAlls = BusinessDataServiceHelper.load("bd_bddefctrlstrtgy",
                "ctrlview_id",
                qFilters);
        if (dosAlls != null && dosAlls.length > 0) {
            DynamicObject obj = dosAlls[0];
            return obj.getLong("ctrlview_id");
        }
        return null;

    }

    /**
     * 查询组织使用的dataId，查不到或出错时返回masterId
     */
    @ExcludeFromJacocoGeneratedReport
    public static Long getParentUseDataId(String entityNumber, Long orgId, Long masterId) {
        // Returns the fdataid the org uses from the entity's use table, limited to data rows whose
        // fmasterid equals masterId. Any failure path falls back to masterId: missing metadata, an
        // empty DB route key, no matching row, or any exception.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (dataEntityType != null) {
            String dbRouteKey = dataEntityType.getDBRouteKey();
            if (HRStringUtils.isEmpty(dbRouteKey)) {
                return masterId;
            }
            // The use table's name is the entity's alias plus "_U"; for alias t_a it is t_a_U.
            // Table names come from metadata and are not bound parameters.
            String table_u = dataEntityType.getAlias() + "_U";
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT fdataid from ");
            sql.append(table_u);
            sql.append(" WHERE fuseorgid = ? and fdataid in (SELECT fid from ");
            sql.append(dataEntityType.getAlias());
            sql.append(" WHERE fmasterid = ? )");

            List<Object> paramList = new ArrayList(1);
            // The parameter order orgId, masterId matches the two placeholders in order:
            // fuseorgid, then the subquery's fmasterid.
            paramList.add(orgId);
            paramList.add(masterId);
            DataSet dataSet = null;
            try {
                dataSet = HRDBUtil.queryDataSet("HisPersonalDataRepository.getParentUseDataId", new DBRoute(dbRouteKey), sql.toString(), paramList.toArray(new Object[paramList.size()]));
                if (!dataSet.hasNext()) {
                    return masterId;
                }
                // Only the first row is read, even if several use rows match.
                Row row = dataSet.next();
                return row.getLong("fdataid");
            } catch (Exception ex) {
                return masterId;
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
        return masterId;
    }


    /**
     * 更新使用dataid
     */

    @ExcludeFromJacocoGeneratedReport
    public static int updateUseDataId(String entityNumber, long orgId, Long oldDataId, Long newDataId) {
        // Repoints the org's use row from oldDataId to newDataId and returns the affected row
        // count. It returns 0 when metadata is missing or the DB route key is empty.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (dataEntityType != null) {
            String dbRouteKey = dataEntityType.getDBRouteKey();
            if (HRStringUtils.isEmpty(dbRouteKey)) {
                return 0;
            }
            String table_u = dataEntityType.getAlias() + "_U";
            StringBuilder sql = new StringBuilder();
            sql.append("update " );
            sql.append(table_u);
            sql.append(" set fdataid = ?  ");
            sql.append(" WHERE fuseorgid = ? and fdataid = ?");

            List<Object> paramList = new ArrayList(1);
            // Values are added in placeholder order: the new fdataid, then fuseorgid, then the old
            // fdataid.
            paramList.add(newDataId);
            paramList.add(orgId);
            paramList.add(oldDataId);
            return HRDBUtil.update(new DBRoute(dbRouteKey), sql.toString(), paramList.toArray(new Object[paramList.size()]));
        }
        return 0;
    }

    /**
     * True when any version of the boid, current or historical, is in a non-void status and came
     * from either the ORIGIN_DATA_SYNC or ORIGIN_DATA_SINK source.
     */
    public static boolean exitsOriginSyncData(HRBaseServiceHelper helper,Long boId) {
        QFilter boIDFilter = new QFilter("boid", QCP.equals,boId );
        QFilter statusFilter = new QFilter("datastatus", QCP.in,
                Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()));//非无效版本数据
        QFilter versionSourceFilter = new QFilter("versionsource", QCP.in, Arrays.asList(EnumHisVersionSource.ORIGIN_DATA_SYNC.getType(),EnumHisVersionSource.ORIGIN_DATA_SINK.getType()));//沉浸源才需要同步到补录层
        return helper.isExists(boIDFilter, statusFilter, versionSourceFilter);
    }


    /**
     * 根据boId 批量查询最早的人事异动,用于补录层批量同步数据时查询memory集合
     */
    @ExcludeFromJacocoGeneratedReport
    public static Map<Long,Date> batchQueryPersonalDate(HRBaseServiceHelper serviceHelper,List<Long> boIdSet) {
        // The map is created only on the first row read. Callers therefore get null, not an empty
        // map, for a null helper, an empty boid list, or a query with no rows.
        Map<Long,Date> mapBoIdPersonalDate = null;
        if(serviceHelper == null || CollectionUtils.isEmpty(boIdSet)){
            return null;
        }
        QFilter[] qFilters = new QFilter[]{new QFilter("boid", QCP.in, boIdSet),
                // 历史层数据
                new QFilter("iscurrentversion", QCP.equals, '0'),
                // 过滤沉淀入口新增的数据
                new QFilter("versionsource", QCP.not_equals, EnumHisVersionSource.ORIGIN_DATA_SINK.getType()),
                // 除无效数据外的所有已生效、待生效的数据
                new QFilter("datastatus", QCP.in, Arrays.asList(
                        EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()))};
        DataSet dataSet = null;
        try {
            // Grouping by boid with min(bsed) leaves one row per boid holding its earliest start
            // date. For example, versions of boid 7 starting on day 5 and day 2 give 7 mapped to
            // day 2.
            dataSet = serviceHelper.queryDataSet(HisCommonEntityRepository.class.getName() + ".batchQueryPersonalDate", "boid,bsed", qFilters)
                    .groupBy(new String[]{"boid"}).min("bsed").finish();
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                if(mapBoIdPersonalDate == null){
                    mapBoIdPersonalDate = Maps.newHashMapWithExpectedSize(boIdSet.size());
                }
                Long boId = row.getLong("boid");
                Date personalDate = row.getDate("bsed");
                // Rows with a null or zero boid or a null date are skipped.
                if (boId != null && boId != 0L && personalDate != null) {
                    mapBoIdPersonalDate.put(boId,personalDate);
                }
            }
        }finally {
            if(dataSet != null){
                dataSet.close();
            }
        }
        return mapBoIdPersonalDate;
    }

}
