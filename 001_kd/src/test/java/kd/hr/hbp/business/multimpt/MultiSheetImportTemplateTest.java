/*
 * Covers the multi-sheet import template. MultiSheetListDataExporter builds one sheet per addSheet
 * call, with header rows and a hidden dropdown sheet per entity. MultiConfigService reads a saved
 * multi-entity template config to give the unique fields of each entity and the fields to select
 * for it. The exporter's workbook is written out and read back, so the tests see the file as a
 * user would receive it. The config test saves import templates and the config through
 * HRBaseServiceHelper, and replaces the metadata service to supply the export layout of one
 * template.
 */
package kd.hr.hbp.business.multimpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class MultiSheetImportTemplateTest {

    /** The host's download form writes the workbook it was handed. */
    static class Writer extends MultiSheetListDataExporter {
        /**
         * Writes the exporter's workbook to memory and opens it again as an XSSFWorkbook, which
         * exposes hidden flags, validations and the sheet dimension.
         */
        XSSFWorkbook saved() throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            wb.write(out);
            return new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
        }
    }

    /**
     * An export layout for one entity, with its number and display name and no fields yet.
     */
    private static ExportWriterFormat format(String entity, String displayName) {
        ExportWriterFormat f = new ExportWriterFormat();
        f.name = entity;
        f.displayName = displayName;
        return f;
    }

    /**
     * Adds a column: the name goes into the field order, and its display name, input type and
     * required flag go into the properties. An input type given as a JSON array of label#value
     * pairs makes it a dropdown column.
     */
    private static void field(ExportWriterFormat f, String name, String displayName, Object inputType, boolean must) {
        Map<String, Object> p = new HashMap<>();
        p.put("DisplayName", displayName);
        p.put("InputType", inputType);
        p.put("MustInput", must);
        f.fields.add(name);
        f.properties.put(name, p);
    }

    @Test
    void sheetsWithHeaderRowsAndDropdownSheets() throws Exception {
        ExportWriterFormat person = format("hbp_exptest", "Person");
        field(person, "number", "Person no.", "text", true);
        field(person, "gender", "Gender", JSONArray.parseArray("[\"Male#M\",\"Female#F\"]"), false);
        field(person, "age", "Age", "integer", false);
        ExportWriterFormat job = format("hbp_exptest_job", "Job");
        field(job, "title", "Title", "text", false);

        Writer exporter = new Writer();
        exporter.addSheet("Persons", List.of(person), false, true, "TPL01");
        exporter.addSheet("Jobs", List.of(job), false, false, "TPL01");
        SXSSFSheet persons = exporter.getSheet("Persons");
        // Data rows start at row 4, after the four header rows.
        persons.createRow(4).createCell(0).setCellValue("P001");
        exporter.clear(persons);

        try (XSSFWorkbook wb = exporter.saved()) {
            XSSFSheet sheet = wb.getSheet("Persons");
            // Row 0 holds display name, entity number and template code joined by '#'; row 2 holds
            // field names and row 3 display names.
            assertEquals("Person#hbp_exptest#TPL01", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("gender", sheet.getRow(2).getCell(1).getStringCellValue());
            // Required columns get a leading '*'.
            assertEquals("*Person no.", sheet.getRow(3).getCell(0).getStringCellValue());
            assertEquals("Age", sheet.getRow(3).getCell(2).getStringCellValue());
            assertEquals("P001", sheet.getRow(4).getCell(0).getStringCellValue());
            // Three columns by five rows (the header rows plus the one data row), and the data row
            // written before clear is still in the saved file.
            assertEquals("A1:C5", sheet.getCTWorksheet().getDimension().getRef());

            // Dropdown options go to a hidden sheet named DDM_ plus the entity number, one label
            // per row in column B, so "Male#M" appears as Male.
            XSSFSheet dropdown = wb.getSheet("DDM_hbp_exptest");
            assertTrue(wb.isSheetHidden(wb.getSheetIndex(dropdown)));
            assertEquals("Male", dropdown.getRow(0).getCell(1).getStringCellValue());
            assertEquals("Female", dropdown.getRow(1).getCell(1).getStringCellValue());
            // The gender column's validation lists exactly the two option cells.
            assertEquals("DDM_hbp_exptest!$B$1:$B$2",
                sheet.getDataValidations().get(0).getValidationConstraint().getFormula1());

            XSSFSheet jobs = wb.getSheet("Jobs");
            assertEquals("Title", jobs.getRow(3).getCell(0).getStringCellValue());
            // The Jobs sheet has no dropdown column, yet its hidden DDM sheet is still created.
            assertTrue(wb.isSheetHidden(wb.getSheetIndex("DDM_hbp_exptest_job")));
        }
    }

    /**
     * Saves a form metadata row and an import template whose business object is that form, so
     * config lookups can go from a template to an entity number.
     */
    private static DynamicObject importTemplate(String number, String formNumber) {
        HRBaseServiceHelper forms = new HRBaseServiceHelper("bos_formmeta");
        DynamicObject form = forms.generateEmptyDynamicObject();
        form.set("number", formNumber);
        forms.saveOne(form);
        HRBaseServiceHelper tpls = new HRBaseServiceHelper("bos_importtemplate");
        DynamicObject tpl = tpls.generateEmptyDynamicObject();
        tpl.set("number", number);
        tpl.set("bizobject", form);
        tpls.saveOne(tpl);
        return tpl;
    }

    @Test
    void templateConfigGivesUniqueFieldsAndSelectFields() {
        DynamicObject mainTpl = importTemplate("IMP_P", "hbp_exptest");
        DynamicObject jobTpl = importTemplate("IMP_J", "hbp_exptest_job");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_multientityimptmpl");
        DynamicObject cfg = helper.generateEmptyDynamicObject();
        cfg.set("number", "TPL02");
        cfg.set("mainentitytmpl", mainTpl);
        // The empty item between the commas is dropped, giving number and age.
        cfg.set("mainentityuniqueval", "number,,age");
        DynamicObject row = cfg.getDynamicObjectCollection("assocentitytmplentry").addNew();
        row.set("assocentitytmpl", jobTpl);
        row.set("entityuniqueval", "title");
        helper.saveOne(cfg);

        // Keyed by the entity number of each template's business object, for the main entity and
        // the associated entities alike.
        Map<String, Set<String>> config = MultiConfigService.queryMultiConfig("TPL02");
        assertEquals(Set.of("number", "age"), config.get("hbp_exptest"));
        assertEquals(Set.of("title"), config.get("hbp_exptest_job"));
        // An unknown template code gives an empty map.
        assertTrue(MultiConfigService.queryMultiConfig("NONE").isEmpty());

        ExportWriterFormat job = format("hbp_exptest_job", "Job");
        job.fields.add("title");
        ExportWriterFormat entry = format("duties", "Duties");
        entry.fields.add("duty");
        // The job layout has an entry layout, duties, beneath it, and its fields are selected with
        // the entry name as prefix.
        job.next.add(entry);
        String json = JSON.toJSONString(List.of(job));
        long jobTplId = jobTpl.getLong("id");
        // Only the job template's id gets the layout above; other ids go to the default service.
        ServiceFactory.register(MetadataService.class, new MetadataService() {
            @Override
            public String getExportWriter(String entityNumber, Long templateId, String exportType, String extParam) {
                return templateId == jobTplId ? json : super.getExportWriter(entityNumber, templateId, exportType, extParam);
            }
        });
        // Gives title and duties.duty joined by commas in no fixed order; an unknown code gives an
        // empty string.
        String fields = MultiConfigService.getSelectFieldsByTemplateCode("TPL02", "hbp_exptest_job");
        assertEquals(Set.of("title", "duties.duty"), Set.of(fields.split(",")));
        assertEquals("", MultiConfigService.getSelectFieldsByTemplateCode("NONE", "hbp_exptest_job"));
    }
}
