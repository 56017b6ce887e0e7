// Stand-in of the host platform class kd.bos.mvc.export.ExportSheetStyle, written from this project's callers.
package kd.bos.mvc.export;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * The cell styles of an export sheet, made once per workbook: titles (bold; red for fields that
 * must be filled), names, text, highlighted text, dates, date-times and decimals. It also keeps
 * the sheet's entity row and field-name row once referenced.
 */
public class ExportSheetStyle {

    private final SXSSFWorkbook wb;
    private final String entityName;
    private final Map<String, CellStyle> styles = new HashMap<>();
    private SXSSFRow entities;
    private SXSSFRow fieldnames;

    public ExportSheetStyle(SXSSFWorkbook wb) {
        this(wb, null);
    }

    public ExportSheetStyle(SXSSFWorkbook wb, String entityName) {
        this.wb = wb;
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void reference(SXSSFRow entities, SXSSFRow fieldnames) {
        this.entities = entities;
        this.fieldnames = fieldnames;
    }

    public SXSSFRow getEntities() {
        return entities;
    }

    public SXSSFRow getFieldnames() {
        return fieldnames;
    }

    public CellStyle getTitleStyle() {
        return getTitleStyle("default");
    }

    /** A bold title; the key names a variant ("default" is the plain one). */
    public CellStyle getTitleStyle(String key) {
        return styles.computeIfAbsent("title." + key, k -> title(IndexedColors.BLACK));
    }

    public CellStyle getTitleMustInputStyle() {
        return styles.computeIfAbsent("mustinput", k -> title(IndexedColors.RED));
    }

    public CellStyle getNameStyle() {
        return styles.computeIfAbsent("name", k -> text());
    }

    public CellStyle getTextStyle() {
        return styles.computeIfAbsent("text", k -> text());
    }

    public CellStyle getTextHighLightStyle() {
        return styles.computeIfAbsent("highlight", k -> {
            CellStyle style = text();
            style.setFillForegroundColor(IndexedColors.LIGHT_YELLOW.getIndex());
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            style.setWrapText(true);
            return style;
        });
    }

    public CellStyle getDateStyle() {
        return styles.computeIfAbsent("date", k -> format("yyyy-MM-dd"));
    }

    public CellStyle getDatetimeStyle() {
        return styles.computeIfAbsent("datetime", k -> format("yyyy-MM-dd HH:mm:ss"));
    }

    /** Decimals with the "scale" of the map (2 without one). */
    public CellStyle getDecimalStyle(SXSSFWorkbook workbook, Map<String, Object> precision) {
        Object scale = precision == null ? null : precision.get("scale");
        int digits = scale == null ? 2 : Integer.parseInt(scale.toString());
        String pattern = digits <= 0 ? "0" : "0." + "0".repeat(digits);
        return styles.computeIfAbsent("decimal." + pattern, k -> format(pattern));
    }

    private CellStyle title(IndexedColors color) {
        CellStyle style = wb.createCellStyle();
        Font font = wb.createFont();
        font.setBold(true);
        font.setColor(color.getIndex());
        style.setFont(font);
        return style;
    }

    private CellStyle text() {
        CellStyle style = wb.createCellStyle();
        style.setDataFormat(wb.createDataFormat().getFormat("@"));
        return style;
    }

    private CellStyle format(String pattern) {
        CellStyle style = wb.createCellStyle();
        style.setDataFormat(wb.createDataFormat().getFormat(pattern));
        return style;
    }
}
