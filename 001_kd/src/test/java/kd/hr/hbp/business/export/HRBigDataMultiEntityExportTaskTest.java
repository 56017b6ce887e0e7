/*
 * Runs the multi-entity big-data export as a scheduled job and checks the workbooks it writes to
 * the temp-file cache. data() registers a metadata service that answers template id 7 with an
 * export template and id 8 with an import template whose person column splits into number and
 * name. It also saves three people whose ids feed every job through params(). runAsScheduler
 * dispatches the task and polls until it ends, and read opens the file at the URL the task
 * returns. The last test uses HRExportDataHelper directly on a list of maps.
 */
package kd.hr.hbp.business.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

class HRBigDataMultiEntityExportTaskTest {
    /**
     * Ids of the three saved people, filled by data() and passed as allPKIds to every export.
     */
    private static final JSONArray IDS = new JSONArray();

    /** The user plug-in named in the task parameters; two rows per batch. */
    public static class Plugin implements MultiEntityExportEvent {
        @Override public void multiAfterExportFile(File file) { }
        @Override public List<Header> multiEditHeader(List<Header> headers) { return headers; }
        @Override public List<String> multiCusQueryAttrs() { return null; }
        @Override public DynamicObjectCollection multiEditData(DynamicObjectCollection data, List<Header> headers,
            Table<String, Long, DynamicObject> langResultTable) { return data; }
        @Override public DynamicObjectCollection multiEditData(DynamicObjectCollection data, List<String> filters) {
            return data; }
        @Override public DynamicObjectCollection multiEditData(DynamicObjectCollection data) { return data; }
        /**
         * With three people and a batch size of 2, an export runs in two batches.
         */
        @Override public int multiEditBatchSize() { return 2; }
        @Override public String multiEditFileName(String fileName) { return fileName; }
    }

    /**
     * Builds a template property map; an InputType may be a type name or, for gender, a list of
     * options.
     */
    private static Map<String, Object> prop(String displayName, Object inputType) {
        Map<String, Object> p = new HashMap<>();
        p.put("DisplayName", displayName);
        p.put("InputType", inputType);
        p.put("MustInput", Boolean.FALSE);
        return p;
    }

    @BeforeAll
    static void data() {
        RequestContext.getOrCreate().setUserId("1001");
        // The release-info lookup in the hrcs application returns null for any entity.
        DispatchServiceHelper.register("hrcs", "IHRCSQueryService", "getEntityReleaseInfoByName", args -> null);
        // the saved export template, as the metadata service of the host hands it out
        ExportWriterFormat tpl = new ExportWriterFormat();
        tpl.name = "hbp_exptest";
        tpl.fields.addAll(List.of("number", "name", "age", "gender"));
        tpl.properties.put("number", prop("Person no.", "text"));
        tpl.properties.put("name", prop("Full name", "text"));
        tpl.properties.put("age", prop("Age", "integer"));
        // Gender cells show the label before the '#' for the stored value: the stored F is written
        // as Female and M as Male, as the assertions show.
        tpl.properties.put("gender", prop("Gender", JSONArray.parseArray("[\"Male#M\",\"Female#F\"]")));
        String json = JSON.toJSONString(List.of(tpl));
        // import template: "person" splits into number and name columns
        ExportWriterFormat impt = new ExportWriterFormat();
        impt.name = "hbp_exptest";
        impt.displayName = "Persons";
        impt.fields.addAll(List.of("person", "age"));
        impt.properties.put("person", prop("Person", "flex"));
        impt.properties.put("age", prop("Age", "integer"));
        impt.flexColumn.put("person", List.of("number", "name"));
        impt.flexColumnDisplay.put("person", List.of("Person no.", "Full name"));
        impt.flexColumnDesc.put("person", List.of("", ""));
        String imptJson = JSON.toJSONString(List.of(impt));
        ServiceFactory.register(MetadataService.class, new MetadataService() {
            @Override
            public String getExportWriter(String entityNumber, Long templateId, String exportType, String extParam) {
                // Ids other than 7 and 8 fall through to the base service.
                return templateId == 7L ? json : templateId == 8L ? imptJson : super.getExportWriter(entityNumber, templateId, exportType, extParam);
            }
        });
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbp_exptest");
        String[][] rows = {{"P001", "Ann", "31", "F"}, {"P002", "Bob", "42", "M"}, {"P003", "Cid", "27", "M"}};
        for (String[] r : rows) {
            DynamicObject p = helper.generateEmptyDynamicObject();
            p.set("number", r[0]);
            p.set("name", r[1]);
            p.set("age", Integer.parseInt(r[2]));
            p.set("gender", r[3]);
            helper.saveOne(p);
            // The id is read after saveOne, which assigns it.
            IDS.add(p.getLong("id"));
        }
    }

    /**
     * Builds a fresh, mutable map on each call, so a test can override tplId or fillParent without
     * affecting the others.
     */
    private static Map<String, Object> params(String type) {
        Map<String, Object> params = new HashMap<>();
        params.put("fileName", "persons");
        params.put("plugin", Plugin.class.getName());
        params.put("allPKIds", IDS);
        params.put("entitynumber", "hbp_exptest_q");
        params.put("tplId", 7L);
        params.put("templatetype", type);
        params.put("fillParent", Boolean.FALSE);
        return params;
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), and returns the last task state even if the
     * task has not ended.
     */
    private static TaskInfo runAsScheduler(Map<String, Object> params) throws InterruptedException {
        JobInfo job = new JobInfo();
        job.setName("export");
        job.setTaskClassname(HRBigDataMultiEntityExportTask.class.getName());
        job.setParams(params);
        String taskId = ScheduleServiceHelper.dispatch(job);
        for (int i = 0; i < 100 && !ScheduleServiceHelper.queryTask(taskId).isTaskEnd(); i++) {
            Thread.sleep(50);
        }
        return ScheduleServiceHelper.queryTask(taskId);
    }

    private static Workbook read(String url) throws Exception {
        // The task's exportUrl is a key into the temp-file cache; the stream is closed once the
        // workbook has been built from it.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return WorkbookFactory.create(in);
        }
    }

    /**
     * Reads a cell as text; the assertions expect numbers such as age to be written as strings.
     */
    private static String cell(Sheet sheet, int row, int col) {
        return sheet.getRow(row).getCell(col).getStringCellValue();
    }

    @Test
    void scheduledExportWritesTemplateHeaderAndRowsAndHandsBackTheUrl() throws Exception {
        TaskInfo task = runAsScheduler(params("EXPT"));
        assertEquals("COMPLETED", task.getStatus());
        JSONObject data = JSON.parseObject(task.getData());
        // The task data is JSON carrying the row total and the file URL.
        assertEquals(3, data.getIntValue("total"));
        String url = data.getString("exportUrl");
        try (Workbook wb = read(url)) {
            Sheet sheet = wb.getSheetAt(0);
            // Row 0 holds the template's display names in field order: number, name, age, gender.
            assertEquals("Person no.", cell(sheet, 0, 0));
            assertEquals("Gender", cell(sheet, 0, 3));
            assertEquals("P001", cell(sheet, 1, 0));
            assertEquals("Ann", cell(sheet, 1, 1));
            assertEquals("31", cell(sheet, 1, 2));
            assertEquals("Female", cell(sheet, 1, 3));
            assertEquals("P003", cell(sheet, 3, 0));
            assertEquals("Male", cell(sheet, 3, 3));
            // getLastRowNum is zero-based, so 3 means the header row plus the three people.
            assertEquals(3, sheet.getLastRowNum());
        }
    }

    @Test
    void importTemplateWithoutKeyRowsKeepsSplitColumnsInPlace() throws Exception {
        Map<String, Object> params = params("IMPT");
        params.put("tplId", 8L);
        // fillParent is switched on only for the import layout.
        params.put("fillParent", Boolean.TRUE);
        TaskInfo task = runAsScheduler(params);
        assertEquals("COMPLETED", task.getStatus());
        try (Workbook wb = read(JSON.parseObject(task.getData()).getString("exportUrl"))) {
            // The import workbook's first sheet is named sheet1, not after the entity.
            Sheet sheet = wb.getSheet("sheet1");
            // The person column is split in place into Person no. and Full name, which pushes Age
            // to column 2.
            assertEquals("Full name", cell(sheet, 0, 1));
            assertEquals("Age", cell(sheet, 0, 2));
            // People start at row index 2 in the import layout, one row below where the export
            // layout starts them.
            assertEquals("P001", cell(sheet, 2, 0));
            assertEquals("Ann", cell(sheet, 2, 1));
            assertEquals("31", cell(sheet, 2, 2));
            assertEquals("Cid", cell(sheet, 4, 1));
        }
    }

    @Test
    void unknownTemplateTypeFailsTheTask() throws Exception {
        TaskInfo task = runAsScheduler(params("XLS"));
        assertEquals("FAILED", task.getStatus());
        // Any templatetype other than EXPT or IMPT fails the task, and the task description
        // carries the message.
        assertTrue(task.getDesc().contains("unsport templatetype"));
    }

    @Test
    void listOfMapsBecomesAnXlsWithHeaderRow() throws Exception {
        List<HRExportHeadObject> heads = List.of(new HRExportHeadObject("no", "Number"),
            new HRExportHeadObject("amount", "Amount"));
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(new HashMap<>(Map.of("no", "A1", "amount", 12.5)));
        rows.add(new HashMap<>(Map.of("no", "A2")));
        // The file name also becomes the sheet name, and the header row uses each head object's
        // display text.
        String url = HRExportDataHelper.getExportExcelUrl("salary", rows, heads);
        try (Workbook wb = read(url)) {
            Sheet sheet = wb.getSheet("salary");
            assertEquals("Amount", cell(sheet, 0, 1));
            assertEquals("A1", cell(sheet, 1, 0));
            // The numeric 12.5 is written as the text 12.5.
            assertEquals("12.5", cell(sheet, 1, 1));
            // A row whose map lacks a key gets an empty string in that column.
            assertEquals("", cell(sheet, 2, 1));
        }
    }
}
