/*
 * Builds the list of function-permission entities grouped by cloud and app, and loads the forbid
 * and relation rules used to prune it. getFunctionEntityDS combines platform main entities with
 * entities deployed to other apps. It removes entities whose function permission is not
 * controlled, forbidden apps and entities, and blacklisted apps, then joins each remaining entity
 * to its function perm items. Row filters check a ControlPermNotAuthorize from
 * getControlPermNotAuthorize and the map from getAllRelatedPerms, which first subtracts the items
 * returned by queryAllIndependentPerm. Surviving rows are joined to cloud order, app names and
 * industry names, deduplicated and renamed through the caller's row meta.
 */
package kd.hr.hbp.business.service.funcentity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.PermissionControlType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.funcentity.model.ControlPermNotAuthorize;
import kd.hr.hbp.business.service.funcentity.model.FunctionEntityRowMeta;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * All members are static and keep no state between calls, so each call reads the configuration
 * tables again and reflects the data at that moment.
 */
public class FunctionEntityService {
    private static final Log LOGGER = LogFactory.getLog(FunctionEntityService.class);

    /**
     * Reads the hrcs_entityforbid rows and sorts them into five buckets by forbidtype: "1" entity
     * number, "2" app id, "3" app to entity numbers, "4" entity number to perm item ids, "5" app
     * to entity to perm item ids. A row missing any field its type needs is dropped.
     */
    public static ControlPermNotAuthorize getControlPermNotAuthorize() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityforbid");
        // The empty filter array adds no condition, so every forbid row is read; each bucket below
        // is presized to that row count as an upper bound.
        DynamicObject[] dys = serviceHelper.queryOriginalArray("id,entitytypeid,app,permitem,forbidtype",
                                                               new QFilter[]{});
        Set<String> notAuthEntityNumbers = Sets.newHashSetWithExpectedSize(dys.length);
        Set<String> notAuthAppIds = Sets.newHashSetWithExpectedSize(dys.length);
        Map<String, Set<String>> notAuthAppEntities = Maps.newHashMapWithExpectedSize(dys.length);
        Map<String, Set<String>> notAuthEntityPerms = Maps.newHashMapWithExpectedSize(dys.length);
        Map<String, Map<String, Set<String>>> notAuthAppEntityPerms = Maps.newHashMapWithExpectedSize(dys.length);
        for (DynamicObject dy : dys) {
            String forBidType = dy.getString("forbidtype");
            String entityNum = dy.getString("entitytypeid");
            String appId = dy.getString("app");
            String permItemId = dy.getString("permitem");
            // A null forbidtype makes the string switch throw NullPointerException, while any
            // value other than "1" to "5" matches no case and is ignored.
            switch (forBidType) {
                case "1":
                    if (HRStringUtils.isNotEmpty(entityNum)) {
                        notAuthEntityNumbers.add(entityNum);
                    }
                    break;
                case "2":
                    if (HRStringUtils.isNotEmpty(appId)) {
                        notAuthAppIds.add(appId);
                    }
                    break;
                case "3":
                    if (HRStringUtils.isNotEmpty(appId) && HRStringUtils.isNotEmpty(entityNum)) {
                        // For example, rows (app A, entity E, type 3) and (A, F, 3) produce {A:
                        // {E, F}}.
                        Set<String> entityList = notAuthAppEntities.computeIfAbsent(appId,
                                key -> Sets.newHashSetWithExpectedSize(dys.length));
                        entityList.add(entityNum);
                    }
                    break;
                case "4":
                    if (HRStringUtils.isNotEmpty(entityNum) && HRStringUtils.isNotEmpty(permItemId)) {
                        // Keyed by entity number only, so the listed items are excluded for that
                        // entity whatever app it appears under.
                        Set<String> permItemList = notAuthEntityPerms.computeIfAbsent(entityNum,
                                key -> Sets.newHashSetWithExpectedSize(dys.length));
                        permItemList.add(permItemId);
                    }
                    break;
                case "5":
                    if (HRStringUtils.isNotEmpty(appId) && HRStringUtils.isNotEmpty(entityNum)
                        && HRStringUtils.isNotEmpty(permItemId)) {
                        // Two levels are created on demand: rows (A, E, P1, type 5) and (A, E, P2,
                        // type 5) produce {A: {E: {P1, P2}}}.
                        Map<String, Set<String>> entityPermMap = notAuthAppEntityPerms.computeIfAbsent(appId,
                                key -> Maps.newHashMapWithExpectedSize(dys.length));
                        Set<String> permItemList = entityPermMap.computeIfAbsent(entityNum,
                                key -> Sets.newHashSetWithExpectedSize(dys.length));
                        permItemList.add(permItemId);
                    }
                    break;
            }
        }
        return new ControlPermNotAuthorize(notAuthEntityNumbers, notAuthAppIds, notAuthAppEntities, notAuthEntityPerms,
                notAuthAppEntityPerms);
    }

    /**
     * Reads only the hrcs_permrelatcfg rows whose isassign is "1" and groups their perm item
     * numbers, not ids, as app id to entity type id to set of numbers. Rows without an app or
     * entity type are skipped.
     */
    public static Map<String, Map<String, Set<String>>> queryAllIndependentPerm() {
        HRBaseServiceHelper configHelper = new HRBaseServiceHelper("hrcs_permrelatcfg");
        QFilter filter = new QFilter("isassign", "=", "1");
        DynamicObject[] configs = configHelper.query("app,entitytype,permitem", new QFilter[]{filter});
        Map<String, Map<String, Set<String>>> result = Maps.newHashMapWithExpectedSize(configs.length);
        for (DynamicObject config : configs) {
            String app = config.getString("app.id");
            String entityType = config.getString("entitytype.id");
            if (app == null || null == entityType) {
                continue;
            }
            Map<String, Set<String>> map = result.computeIfAbsent(app, key -> Maps.newHashMapWithExpectedSize(16));
            String permItemNum = config.getString("permitem.number");
            // The get-then-put pair has the same effect as computeIfAbsent: the first number
            // creates the set, and later numbers for the same app and entity are added to it.
            Set<String> perms = map.get(entityType);
            if (null == perms) {
                perms = Sets.newHashSet(permItemNum);
                map.put(entityType, perms);
            } else {
                perms.add(permItemNum);
            }
        }
        return result;
    }

    /**
     * Reads every hrcs_permrelat entry and groups its comma-separated permitemid values as app id
     * to entity type id to item set. Before merging, it removes the values that
     * queryAllIndependentPerm lists for the same app and entity. For example, an entry "P1,P2,P3"
     * with independent {P2} adds {P1, P3}.
     */
    public static Map<String, Map<String, Set<String>>> getAllRelatedPerms() {
        Map<String, Map<String, Set<String>>> allIndependentPerm = queryAllIndependentPerm();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permrelat");
        DynamicObject[] permRelates = serviceHelper.query("entryentity.entitytypeid,entryentity.app,entryentity.permitemid",
                new QFilter[]{});
        Map<String, Map<String, Set<String>>> entityPermMap = Maps.newHashMapWithExpectedSize(16);
        if (permRelates.length > 0) {
            for (DynamicObject permRelate : permRelates) {
                DynamicObjectCollection entry = permRelate.getDynamicObjectCollection("entryentity");
                for (DynamicObject dy : entry) {
                    String entityTypeId = dy.getString("entitytypeid.id");
                    String appId = dy.getString("app.id");
                    if (!HRStringUtils.isEmpty(entityTypeId) && !HRStringUtils.isEmpty(appId)) {
                        // The app and entity levels are created before the subtraction, so an
                        // entry whose items are all removed still leaves an empty set behind.
                        Map<String, Set<String>> appMap = entityPermMap.computeIfAbsent(appId,
                                key -> Maps.newHashMapWithExpectedSize(16));
                        Set<String> permItems = appMap.computeIfAbsent(entityTypeId,
                                key -> Sets.newHashSetWithExpectedSize(16));
                        // Duplicate values within an entry, or across entries for the same app and
                        // entity, collapse because every level is a set.
                        Set<String> idSet = Arrays.stream(dy.getString("permitemid").split(",")).collect(Collectors.toSet());
                        if (allIndependentPerm.get(appId) != null && allIndependentPerm.get(appId).get(entityTypeId) != null) {
                            allIndependentPerm.get(appId).get(entityTypeId).forEach(idSet::remove);
                        }
                        permItems.addAll(idSet);
                    }
                }
            }
        }
        return entityPermMap;
    }

    /**
     * Returns one row per (cloud, app, entity) for entities that carry at least one function perm
     * item and survive all forbid and blacklist rules. Rows are ordered by cloud index, then app
     * id, and columns are renamed through rowMeta. The returned DataSet is not in the failure
     * close list, so the caller must close it.
     */
    public static DataSet getFunctionEntityDS(FunctionEntityRowMeta rowMeta) {
        // Each intermediate set is declared outside the try block so the catch block can close the
        // ones already created.
        DataSet mainEntityDS = null;
        DataSet deployAppEntityDS = null;
        DataSet deployAppToEntityIdDs = null;
        DataSet allAppEntityIdDS = null;
        DataSet funcPermDS = null;
        DataSet cloudSeqDS = null;
        DataSet cloudNameDS = null;
        DataSet industryDS = null;
        try {
            // 获取主实体的业务应用ID、实体主键、编号和名称
            mainEntityDS = new HRBaseServiceHelper("bos_entityobject").queryDataSet("FunctionEntityService_mainEntity",
                    "bizappid,dentityid,id,name");

            // 查询所有迁移过来的主实体
            deployAppEntityDS = new HRBaseServiceHelper("perm_bizobjapp").queryDataSet("FunctionEntityService_deployEntity",
                    "bizapp,bizobj");

            // 映射出迁移过来的实体编号
            deployAppToEntityIdDs = deployAppEntityDS.join(mainEntityDS)
                    .on("bizobj", "id")
                    .select(new String[]{"bizapp"}, new String[]{"dentityid", "id", "name"})
                    .finish();

            // 平台主实体和迁移主实体合并
            allAppEntityIdDS = mainEntityDS.union(deployAppToEntityIdDs);
            // The forbid rules are loaded once and captured by both anonymous filters below, so
            // every row check reads the same in-memory sets.
            ControlPermNotAuthorize controlPermNotAuthorize = getControlPermNotAuthorize();

            // Entities whose stored CtrlType says function permission is not controlled are
            // removed by id. The filter is added only when that set is non-empty.
            Set<String> bosNotAuthEntities = queryNoCtrlPermEntities();
            if (!bosNotAuthEntities.isEmpty()) {
                Map<String, Object> filterData = Maps.newHashMapWithExpectedSize(1);
                filterData.put("bos_not_auth_entities", bosNotAuthEntities);
                // The name inside the expression is bound to the set through filterData.
                allAppEntityIdDS = allAppEntityIdDS.filter("id not in (bos_not_auth_entities)", filterData);
            }

            // Drops rows whose app is forbidden as a whole (type 2) or whose entity number is
            // forbidden in any app (type 1). The id column holds the entity number, the same value
            // the forbid rows store.
            allAppEntityIdDS = allAppEntityIdDS.filter(new FilterFunction() {
                // A fixed serial id for the filter object, which the DataSet keeps and may
                // serialize.
                private static final long serialVersionUID = 3922963415921785316L;

                @Override
                public boolean test(Row row) {
                    // The sets are fetched per row but do not change; they are the ones captured
                    // from the single load above.
                    Set<String> notAuthAppIds = controlPermNotAuthorize.getNotAuthAppIds();
                    Set<String> notAuthEntityNumbers = controlPermNotAuthorize.getNotAuthEntityNumbers();
                    String appId = row.getString("bizappid");
                    String entityNumber = row.getString("id");
                    return !notAuthAppIds.contains(appId) && !notAuthEntityNumbers.contains(entityNumber);
                }
            });
            // The blacklist string is pasted into the expression unchanged, so it must already be
            // a comma-separated list in in-clause form.
            String eappBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();
            if (HRStringUtils.isNotEmpty(eappBlacklist)) {
                allAppEntityIdDS = allAppEntityIdDS.filter("bizappid not in (" + eappBlacklist + ")");
            }

            // 获取实体对应的权限项
            funcPermDS = DB.queryDataSet("FunctionEntityService_functionPermItem", DBRoute.permission,
                    "select distinct funcperm.FDENTITYTYPEID funcperm_entid, "
                            + "funcperm.fpermitemid funcperm_permitemid ,"
                            + "permitem.fnumber perm_item_num from t_perm_functionperm funcperm "
                            + "INNER JOIN t_perm_permitem permitem "
                            + "ON permitem.FID = funcperm.FPERMITEMID ");

            // 关联实体与其权限项
            DataSet finalDS = allAppEntityIdDS.join(funcPermDS)
                    .on("dentityid", "funcperm_entid")
                    .select(new String[]{"bizappid as biz_app_id", "dentityid as entity_id", "id as entity_number",
                            "name as entity_name",}, new String[]{"funcperm_permitemid as perm_item_id",
                            "perm_item_num",})
                    .finish();

            // Loaded once and captured by the row filter below. It is keyed app id to entity key
            // to perm item numbers, and the entity key is looked up with entity_number.
            Map<String, Map<String, Set<String>>> allRelatedPerms = getAllRelatedPerms();

            // 过滤掉关联权限项及不可授权的实体和权限项
            finalDS = finalDS.filter(new FilterFunction() {

                private static final long serialVersionUID = -5366576814941645232L;

                @Override
                public boolean test(Row row) {
                    // Each row is one (app, entity, perm item) triple. The rules run in order, and
                    // the first rule that matches rejects the row.
                    String appId = row.getString("biz_app_id");
                    String entityNumber = row.getString("entity_number");
                    String permItemId = row.getString("perm_item_id");
                    String permItemNum = row.getString("perm_item_num");
                    // 过滤掉关联权限项对应的实体
                    if (allRelatedPerms.get(appId) != null) {
                        // Related perms are compared by item number, while the forbid rules below
                        // compare by item id.
                        Set<String> relPerms = allRelatedPerms.get(appId).get(entityNumber);
                        // 存在需要过滤的权限项，直接返回false
                        if (relPerms != null) {
                            if (HRStringUtils.isNotEmpty(permItemNum) && relPerms.contains(permItemNum)) {
                                // For example, with related perms {A: {E: {view}}}, a row (A, E,
                                // some id, number view) is rejected here.
                                return false;
                            }
                        }
                    }
                    // Type 3: the entity is forbidden only inside this app, so each of its items
                    // in this app is dropped.
                    Map<String, Set<String>> notAuthAppEntities = controlPermNotAuthorize.getNotAuthAppEntities();
                    Set<String> appEntityNumbers = notAuthAppEntities.get(appId);
                    if (appEntityNumbers != null && appEntityNumbers.contains(entityNumber)) {
                        return false;
                    }

                    // Type 4: the item is forbidden for this entity number in every app.
                    Map<String, Set<String>> notAuthEntityPerms = controlPermNotAuthorize.getNotAuthEntityPerms();
                    Set<String> entityPermItems = notAuthEntityPerms.get(entityNumber);
                    if (entityPermItems != null && entityPermItems.contains(permItemId)) {
                        return false;
                    }

                    // Type 5: once a set exists for this app and entity, its answer is final.
                    // Because this is the last rule, returning directly has the same effect as
                    // falling through.
                    Map<String, Map<String, Set<String>>> notAuthAppEntityPerm = controlPermNotAuthorize.getNotAuthAppEntityPerms();
                    Map<String, Set<String>> appEntityPerms = notAuthAppEntityPerm.get(appId);
                    if (appEntityPerms != null) {
                        Set<String> permItems = appEntityPerms.get(entityNumber);
                        if (permItems != null) {
                            return !permItems.contains(permItemId);
                        }
                    }

                    // Rows that match none of the rules are kept.
                    return true;
                }
            });

            // 云数据
            cloudSeqDS = new HRBaseServiceHelper("hrcs_hrcloud").queryDataSet("FunctionEntityService_cloudSeq",
                    "id,index cloud_index");

            // getCloudDS supplies deployed apps of the allowed clouds. The inner join with
            // hrcs_hrcloud adds cloud_index for ordering and drops clouds that hrcs_hrcloud does
            // not list.
            cloudNameDS = getCloudDS()
                    .join(cloudSeqDS)
                    .on("cloud_id", "id")
                    .select(new String[]{"cloud_id", "cloud_name", "app_id", "app_name", "app_industry"},
                            new String[]{"cloud_index"})
                    .finish();

            // The inner join on app id drops entities whose app is not in those clouds. Leaving
            // out the perm item columns turns one row per perm item into repeated entity rows,
            // which distinct collapses into one.
            finalDS = cloudNameDS.join(finalDS)
                    .on("app_id", "biz_app_id")
                    .select(new String[]{"cloud_id", "cloud_name", "cloud_index", "app_id", "app_name", "app_industry"},
                            new String[]{"entity_id", "entity_number", "entity_name"})
                    .finish()
                    .distinct();

            // 所属行业
            industryDS = getIndustryDS();

            // The left join keeps apps with no matching industry, whose app_industry_name is then
            // null. Rows are sorted by cloud_index and then app_id, with no stated order among
            // entities of the same app.
            finalDS = finalDS.leftJoin(industryDS).on("app_industry", "industry_id")
                    .select(new String[]{"cloud_id", "cloud_name", "cloud_index", "app_id", "app_name", "entity_id",
                            "entity_number", "entity_name"}, new String[]{"app_industry_name"})
                    .finish()
                    .orderBy(new String[]{"cloud_index asc", "app_id asc"})
                    .select(getReturnFieldAlias(rowMeta));
            return finalDS;
        } catch (RuntimeException | Error e) {
            // Every intermediate DataSet is closed on failure; on success they feed the returned
            // DataSet. The null checks cover sets not yet created when an exception occurred.
            closeDataSets(mainEntityDS, deployAppEntityDS, deployAppToEntityIdDs, allAppEntityIdDS, funcPermDS,
                    cloudSeqDS, cloudNameDS, industryDS);
            // The exception is rethrown unchanged after cleanup, so callers see the original
            // error.
            throw e;
        }
    }

    /**
     * Queries each deployed app (fdeploystatus '2', falluserapp not '1') together with its cloud
     * and the cloud and app names localized to the request language.
     */
    private static DataSet getCloudDS() {
        StringBuilder sb = new StringBuilder();
        sb.append("select cloudl.fid cloud_id, cloudl.fname cloud_name, cloud.fseq cloud_seq, ")
                .append(" appr.FID app_id, appl.fname app_name, app.findustry app_industry")
                .append(" from  t_meta_appruntime appr ")
                .append(" INNER JOIN  t_meta_appruntime_l appl ON (appr.fappid = appl.fappid AND appl.flocaleid = ?) ")
                .append(" INNER JOIN  t_meta_bizapp app ON (appr.FID = app.FID) ")
                .append(" INNER JOIN  t_meta_bizcloud cloud ON (cloud.FID = appr.fcloudid) ")
                .append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
                .append(" AND appr.falluserapp <> '1'").append(" AND appr.fdeploystatus  = '2' ");

        // When this set is empty no cloud restriction is added, so apps of every cloud are
        // returned.
        Set<String> cloudIds = HRCloudServiceHelper.getAllHRCloudId();
        if (!CollectionUtils.isEmpty(cloudIds)) {
            // The ids are quoted and joined: {c1, c2} appends " and cloudl.fid in ( 'c1','c2')".
            sb.append(" and cloudl.fid in ( '").append(String.join("','", cloudIds)).append("')");
        }
        String cloudNumBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
        // Unlike the ids above, the blacklist is appended unquoted and must already hold quoted
        // values.
        if (StringUtils.isNotEmpty(cloudNumBlackList)) {
            sb.append(" and cloudl.fid not in (").append(cloudNumBlackList).append(')');
        }
        // Both placeholders receive the language name, in the same order as the two locale
        // conditions in the SQL.
        return DB.queryDataSet("FunctionEntityService_cloudApps", DBRoute.meta, sb.toString(),
                new Object[]{RequestContext.get().getLang().name(), RequestContext.get().getLang().name()});
    }

    /**
     * Reads the meta rows with key CtrlType and type '24', parses FDATA as PermissionControlType
     * and collects the FNUMBER of each entity whose isControlFunction is false. Rows with empty
     * FDATA are skipped.
     */
    private static Set<String> queryNoCtrlPermEntities() {
        final long startTime = System.currentTimeMillis();
        Set<String> noCtrlPermEntities = Sets.newHashSetWithExpectedSize(16);
        String sql = "select FNUMBER, FDATA from T_META_ENTITY where FKEY = 'CtrlType' AND FTYPE = '24' ";
        String algoKey = "RoleManageService.queryEntityIsCtrlPermBatch";
        // Try-with-resources closes the DataSet even when parsing a row throws.
        try (DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.meta, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String data = row.getString("FDATA");
                if (HRStringUtils.isNotEmpty(data)) {
                    PermissionControlType pct = SerializationUtils.fromJsonString(data, PermissionControlType.class);
                    if (!pct.isControlFunction()) {
                        noCtrlPermEntities.add(row.getString("FNUMBER"));
                    }
                }
            }
        }
        // Logs the elapsed milliseconds of the scan.
        LOGGER.info("RoleManageService queryNoCtrlPermEntitys end,cost_mills:{} ms",
                System.currentTimeMillis() - startTime);
        return noCtrlPermEntities;
    }

    /**
     * Renames the industry id and name so they match the join key and output column used in
     * getFunctionEntityDS.
     */
    private static DataSet getIndustryDS() {
        return new HRBaseServiceHelper("bos_devp_industry").queryDataSet("FunctionEntityService_industry",
                "id as industry_id, name as app_industry_name");
    }

    // 返回值别名
    private static String[] getReturnFieldAlias(FunctionEntityRowMeta rowMeta) {
        // The order of this list sets the column order of the returned DataSet, and each getter
        // supplies the output name for its source column.
        List<String> returnFieldAlias = Lists.newArrayList();
        returnFieldAlias.add("cloud_id as " + rowMeta.getCloudIdAlias());
        returnFieldAlias.add("cloud_name as " + rowMeta.getCloudNameAlias());
        returnFieldAlias.add("cloud_index as " + rowMeta.getCloudIndexAlias());
        returnFieldAlias.add("app_id as " + rowMeta.getAppIdAlias());
        returnFieldAlias.add("app_name as " + rowMeta.getAppNameAlias());
        returnFieldAlias.add("app_industry_name as " + rowMeta.getAppIndustryNameAlias());
        returnFieldAlias.add("entity_id as " + rowMeta.getEntityIdAlias());
        returnFieldAlias.add("entity_number as " + rowMeta.getEntityNumberAlias());
        returnFieldAlias.add("entity_name as " + rowMeta.getEntityNameAlias());
        return returnFieldAlias.toArray(new String[0]);
    }

    /**
     * Takes any number of sets, skips null entries, and closes the rest in argument order.
     */
    private static void closeDataSets(DataSet... dataSets) {
        for (DataSet dataSet : dataSets) {
            if (null != dataSet) {
                dataSet.close();
            }
        }
    }
}
