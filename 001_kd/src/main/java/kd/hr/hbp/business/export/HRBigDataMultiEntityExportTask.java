/*
 * Runs as a scheduled task that exports a set of records to a spreadsheet through a plugin named
 * in the task parameters. execute copies the parameters into fields, creates the plugin, calls
 * export, gives the plugin the written file and then reports the file URL. export picks the
 * export-template or import-template path from templatetype. Each path splits the primary keys
 * into batches, queries and enriches each batch, lets the plugin edit it, writes its rows after
 * the previous batch's rows and reports progress. The fields set in execute and export are shared
 * state that both paths read.
 */
package kd.hr.hbp.business.export;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.ExecutorService;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * 多实体大数据导出任务。
 */
public class HRBigDataMultiEntityExportTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(HRBigDataMultiEntityExportTask.class);
    private List<ExportWriterFormat> formators;
    private String fileName;
    private String entitynumber;
    private String plugin;
    private Boolean fillParent;
    private Long tplId;
    private String templatetype;
    /**
     * Primary keys to export; they are split into batches, and their count is the total used in
     * every progress report.
     */
    private Object[] allPKIds;
    private List<String> cusQueryAttrs;
    /**
     * Replaced in whichever export path runs, built from that path's header list.
     */
    private Map<String, Header> tplHeaders = new HashMap<>();
    private Map<String, Header> cusHeaders = new HashMap<>();
    private Map<String, Object> noBindDbProps = new HashMap<>();
    /**
     * Filter strings passed to every batch query and to the plugin's edit hook.
     */
    private List<String> qFilterStr;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        // The start time is taken before the try block; a failed export is rethrown, so the
        // duration log below is written for a finished export.
        long start = System.currentTimeMillis();
        try {
            this.fileName = (String) paramMap.get("fileName");
            this.plugin = (String) paramMap.get("plugin");
            // A missing "allPKIds" entry fails here; the error is caught below and rethrown as a
            // KDBizException.
            JSONArray ids = (JSONArray) paramMap.get("allPKIds");
            this.allPKIds = ids.toArray();
            this.entitynumber = (String) paramMap.get("entitynumber");
            this.tplId = (Long) paramMap.get("tplId");
            this.templatetype = (String) paramMap.get("templatetype");
            this.fillParent = (Boolean) paramMap.get("fillParent");
            // The plugin is resolved by name and created reflectively, so it needs an accessible
            // no-argument constructor; any failure is wrapped like other errors.
            Class<MultiEntityExportEvent> pluginInstance =
                (Class<MultiEntityExportEvent>) MultiEntityService.getPluginClass(this.plugin);
            MultiEntityExportEvent exportEvent = pluginInstance.newInstance();
            // Read once and reused in every batch query.
            this.cusQueryAttrs = exportEvent.multiCusQueryAttrs();
            this.qFilterStr = (List<String>) paramMap.get("qFilterStr");
            final String exportUrl = this.export(exportEvent);
            // Only the base name of the returned URL is kept, so a URL ending in "x.xlsx" resolves
            // to tempfile/x.xlsx.
            final File file = new File("tempfile/", FilenameUtils.getName(exportUrl));
            exportEvent.multiAfterExportFile(file);
            // feedbackProgress caps the percentage at 99 even when complete equals total, so the
            // finished state is reported through the custom data map below.
            this.feedbackProgress(this.allPKIds.length, this.allPKIds.length);
            HashMap<String, Object> map = Maps.newHashMapWithExpectedSize(3);
            map.put("exportUrl", exportUrl);
            map.put("total", allPKIds.length);
            map.put("complete", allPKIds.length);
            this.feedbackCustomdata(map);
        } catch (Exception e) {
            LOGGER.error("HRBigDataExportTask exception!", e);
            // Only the message is kept in the rethrown exception; the full stack is in the log
            // line above.
            throw new KDBizException(e.getMessage());
        }
        StringBuilder msg = new StringBuilder();
        msg.append("HRBigDataMultiEntityExportTask tplId=");
        msg.append(this.tplId);
        msg.append(" expense time=");
        msg.append(System.currentTimeMillis() - start);
        msg.append(" mm");
        LOGGER.info(msg.toString());
    }

    private String export(MultiEntityExportEvent exportEvent) throws Exception {
        // Loaded before branching because both export paths read the formats.
        this.formators = MultiEntityService.loadExportFormat(this.entitynumber, this.tplId);
        List<Header> headers = new ArrayList<Header>();
        // Used only by the import-template path; the export-template path takes its start row from
        // header creation.
        int startRowIndex = this.fillParent ? 2 : 4;

        LOGGER.info("HRBigDataMultiEntityExportTask#export,this.templatetype:{}", this.templatetype);
        // 导出模板
        if ("EXPT".equalsIgnoreCase(this.templatetype)) {
            return exportExptExcel(exportEvent);
        }

        // 导入模板
        if ("IMPT".equalsIgnoreCase(this.templatetype)) {
            return exportImptExcel(exportEvent, headers, startRowIndex);
        }

        // Any other value, including null, ends here, since the literal is the receiver of
        // equalsIgnoreCase.
        throw new KDBizException("unsport templatetype.");
    }

    /**
     * Writes the import-template workbook; the headers list passed in is the same instance handed
     * to the exporter, the header map and every batch call.
     */
    private String exportImptExcel(MultiEntityExportEvent exportEvent, List<Header> headers, int startRowIndex)
        throws IOException {
        HRListDataExporter lde = new HRListDataExporter("sheet1", this.formators, this.fillParent, headers);
        int batchSize = exportEvent.multiEditBatchSize();
        // 开始构建标题栏的数据
        this.tplHeaders = MultiEntityService.translateMapHeader(headers);
        this.noBindDbProps = MultiEntityService.getMultiEntityNoBindDbProps(this.formators, this.tplHeaders);
        // 获取国际化多语言字段
        Multimap langKeys = MultiLangHelper.getMultiLangField(headers, this.entitynumber);
        Set<String> canNotReadFields = MultiEntityService.getFieldControlRules(this.entitynumber);
        // Each inner list is one batch of at most batchSize keys, queried separately to bound
        // memory per query.
        List<List<Object>> list = MultiEntityService.splitPKIDs(this.allPKIds, batchSize);
        LOGGER.info("HRBigDataMultiEntityExportTask#exportImptExcel,entitynumber:{},list.size():{}", this.entitynumber, list.size());
        int complete = 0;
        // 行政区划转为：国家/省市区
        Map<String, Boolean> adminDivisionProps = initAdminDivisionProp(entitynumber, headers);
        // createData returns the next free row, and that value is carried into the next batch so
        // rows are appended rather than overwritten.
        for (List<Object> ids : list) {
            MultiExParam param = new MultiExParam(this.tplHeaders, this.noBindDbProps, this.cusQueryAttrs, ids,
                this.entitynumber, MultiLangHelper.getJoinEntityKsqlId(this.entitynumber), headers);
            DynamicObjectCollection data = MultiEntityService.queryMultiEntityData(param, qFilterStr);
            LOGGER.info("HRBigDataMultiEntityExportTask#exportImptExcel,data.size():{}", data.size());
            MultiEntityService.addNoBindDbProps(this.noBindDbProps, data);
            // On this path the language values are filled before the plugin hooks and before the
            // administrative division text replaces the stored ids.
            Table<String, Long, DynamicObject> multiResult = MultiLangHelper.fillLang(langKeys, data, headers);
            exportEvent.multiEditData(data);
            exportEvent.multiEditData(data, qFilterStr);
            exportEvent.multiEditData(data, headers, multiResult);
            initAdminDivision(data, adminDivisionProps);
            startRowIndex = lde.createData(headers, data, canNotReadFields, startRowIndex, multiResult);
            // Progress counts requested keys, not rows returned by the query.
            complete += ids.size();
            this.feedbackProgress(this.allPKIds.length, complete);
        }

        return lde.writeFile(this.fileName);
    }

    /**
     * 将行政区划转为“国家/省市区”的形式呈现
     */
    private void initAdminDivision(DynamicObjectCollection data, Map<String, Boolean> adminProps) {
        if (null == data || null == adminProps) {
            return;
        }

        if (adminProps.size() == 0) {
            return;
        }

        // The lookup is built once per batch so that all rows share two queries.
        Map<String, String> adminFullNameMap = getAdminFullName(data, adminProps);
        data.forEach(obj -> {
            adminProps.forEach((k, v) -> {
                String adminKey = obj.getString(k);
                obj.set(k, adminFullNameMap.get(adminKey));
            });
        });
    }

    /**
     * Gathers every administrative division id used by any row, reads their full names and
     * countries, then their country names, and maps each id as a string to "country/fullname"; for
     * example, id 101 in country "A" with full name "B" maps "101" to "A/B".
     */
    private Map<String, String> getAdminFullName(DynamicObjectCollection data, Map<String, Boolean> adminProps) {
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(16);
        Set<Long> adminIdSet = Sets.newHashSetWithExpectedSize(16);
        data.forEach(obj -> {
            adminProps.forEach((k, v) -> {
                adminIdSet.add(obj.getLong(k));
            });
        });

        HRBaseServiceHelper adminHelper = new HRBaseServiceHelper("bd_admindivision");
        DynamicObject[] queryOriginalArray = adminHelper.queryOriginalArray("id,fullname,country.id", new QFilter[]{new QFilter("id", "in", adminIdSet)});
        Set<Long> countrySet = Arrays.stream(queryOriginalArray).map(row -> row.getLong("country.id")).collect(Collectors.toSet());
        // With no country ids found the result is empty, so initAdminDivision sets every converted
        // field to null.
        if (CollectionUtils.isEmpty(countrySet)) {
            return resultMap;
        }

        HRBaseServiceHelper countryHelper = new HRBaseServiceHelper("bd_country");
        DynamicObject[] countryArray = countryHelper.queryOriginalArray("id,name", new QFilter[]{new QFilter("id", "in", countrySet)});
        // If a key repeats, the first value is kept, here and in the result map.
        Map<Long, String> countryMap = Arrays.stream(countryArray).collect(Collectors.toMap(country -> country.getLong("id"), country -> country.getString("name"), (k1, k2) -> k1));
        resultMap = Arrays.stream(queryOriginalArray).collect(
                Collectors.toMap(admin -> admin.getString("id")
                        , admin -> countryMap.get(admin.getLong("country.id")) + "/"
                                + admin.getString("fullname"), (k1, k2) -> k1));
        return resultMap;
    }

    /**
     * Returns the header keys whose field is an administrative division property, searching the
     * main entity's fields together with those of every join entity.
     */
    private Map<String, Boolean> initAdminDivisionProp(String entityNumber, List<Header> headers) {
        Map<String, Boolean> propMap = Maps.newHashMapWithExpectedSize(16);
        // The entity number must name a query entity, or this cast fails.
        QueryEntityType type = (QueryEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        MainEntityType mainEntityType = type.getMainEntityType();
        List<JoinEntity> joinEntities = type.getJoinEntitys();
        Map<String, IDataEntityProperty> mainFieldMap = mainEntityType.getAllFields();
        joinEntities.forEach(join -> {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(join.getEntityName());
            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
            // Fields of a join entity overwrite main-entity fields with the same key, and a later
            // join overwrites an earlier one.
            mainFieldMap.putAll(allFields);
        });

        mainFieldMap.forEach((key, prop) -> {
            boolean isExist = headers.stream().anyMatch(header -> header.getKey().equals(key));
            // The Boolean value is only a marker; callers use the keys alone.
            if (isExist && prop instanceof AdminDivisionProp) {
                propMap.put(key, Boolean.TRUE);
            }
        });

        return propMap;
    }

    /**
     * Builds the export-template workbook: the plugin may edit the headers before custom headers
     * are derived and header rows are written, and createHeaderForExportTpl returns the first data
     * row.
     */
    private String exportExptExcel(MultiEntityExportEvent exportEvent) throws IOException {
        ExportSXSSWbGenerateHelper exportWbGenerateHelper = new ExportSXSSWbGenerateHelper();
        List<Header> headers = MultiEntityService.getTplHeader(this.formators);
        this.tplHeaders = MultiEntityService.translateMapHeader(headers);
        this.noBindDbProps = MultiEntityService.getMultiEntityNoBindDbProps(this.formators, this.tplHeaders);
        // 获取多语言字段
        Multimap langKeys = MultiLangHelper.getMultiLangField(headers, this.entitynumber);
        exportEvent.multiEditHeader(headers);
        // 行政区划转为：国家/省市区
        final Map<String, Boolean> adminDivisionProps = initAdminDivisionProp(this.entitynumber, headers);
        this.cusHeaders = MultiEntityService.getCustomHeader(headers, this.tplHeaders);
        int startRowIndex = exportWbGenerateHelper.createHeaderForExportTpl(headers);
        int batchSize = exportEvent.multiEditBatchSize();
        Set<String> canNotReadFields = MultiEntityService.getFieldControlRules(this.entitynumber);
        List<List<Object>> list = MultiEntityService.splitPKIDs(this.allPKIds, batchSize);
        int complete = 0;
        for (List<Object> ids : list) {
            MultiExParam param = new MultiExParam(this.tplHeaders, this.noBindDbProps, this.cusQueryAttrs, ids,
                this.entitynumber, MultiLangHelper.getJoinEntityKsqlId(this.entitynumber), headers);
            DynamicObjectCollection data = MultiEntityService.queryMultiEntityData(param, qFilterStr);
            // Custom columns are added before the non-bound columns and before the plugin sees the
            // batch.
            MultiEntityService.addCustomProp(this.cusHeaders, data);
            MultiEntityService.addNoBindDbProps(this.noBindDbProps, data);
            exportEvent.multiEditData(data);
            exportEvent.multiEditData(data, qFilterStr);
            // On this path the division text is set before the language values are filled, the
            // reverse of the import-template order.
            initAdminDivision(data, adminDivisionProps);
            Table<String, Long, DynamicObject> multiResult = MultiLangHelper.fillLang(langKeys, data, headers);
            startRowIndex = exportWbGenerateHelper.createData(headers, data, canNotReadFields, startRowIndex, multiResult);
            complete += ids.size();
            this.feedbackProgress(this.allPKIds.length, complete);
        }
        return exportWbGenerateHelper.writeFile(this.fileName);
    }

    /**
     * Converts complete/total to a whole percentage, clamped to 0..99; for example, 100 of 250
     * gives 40, and 250 of 250 gives 100, reported as 99.
     */
    private void feedbackProgress(int total, int complete) {
        Map<String, Object> custData = Maps.newHashMapWithExpectedSize(2);
        int progress = 0;
        // A total of zero reports 0 instead of dividing by zero.
        if (total != 0) {
            progress = complete * 100 / total;
        }
        if (progress >= 100) {
            progress = 99;
        } else if (progress < 0) {
            progress = 0;
        }

        custData.put("total", String.valueOf(total));
        custData.put("complete", String.valueOf(complete));
        // The localized template receives complete as %1$s and total as %2$s.
        String desc = String.format(ResManager.loadKDString("已处理 %1$s/%2$s 张单据", "HRBigDataMultiEntityExportTask_0",
            "hrmp-hbp-business", new Object[0]), complete, total);
        // Progress is stored against this task's id so the caller polling the task can read it.
        ExecutorService.getInstance().getObjectFactory().getTaskDao().updateProgress(this.taskId, progress, desc, custData);
    }
}
