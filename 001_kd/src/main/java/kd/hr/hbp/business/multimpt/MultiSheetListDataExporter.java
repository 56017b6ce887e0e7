/*
 * Builds a streaming Excel workbook of import templates: each call to addSheet adds one data sheet
 * and a hidden companion sheet that holds the drop-down choices for that sheet's list columns.
 * addSheet passes each ExportWriterFormat, and each format nested under it, to writeHeader.
 * writeHeader fills fixed header rows with entity markers, a comment/tips row, field keys and the
 * visible captions, and it styles, sizes, annotates and validates the columns it places. A
 * column's position is format.col plus a running offset, and the widest total is kept per sheet
 * name so that clear can later flush rows and set the sheet's dimension reference. Automatic row
 * flushing is turned off, so rows stay in memory until flush or clear runs.
 */
package kd.hr.hbp.business.multimpt;

import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExcelWriter;
import kd.bos.mvc.export.ExportSheetStyle;
import kd.bos.mvc.export.ListDataExporter;
import kd.bos.service.metadata.export.ExportWriterFormat;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * Writes into the inherited wb workbook; the styles field is replaced on each addSheet, so style
 * lookups belong to the sheet most recently added.
 */
public class MultiSheetListDataExporter extends ExcelWriter {
	/**dropDownSheet前缀*/
    public static final String DROP_DOWN_SHEET_PREX = "DDM_";

    /**
     * The logger is obtained for ListDataExporter, so messages from clear appear under that
     * class's name.
     */
    private static final Log log = LogFactory.getLog(ListDataExporter.class);

    /**
     * Column letters indexed 0 to 25; getColumnLabel uses them to turn a base-26 digit into its
     * letter.
     */
    private static final String[] SOURCES
            = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

    /**
     * Platform line separator, used both to join the tips in the comment cell and to cut a comment
     * back to its first line when sizing columns.
     */
    private static final String LINE_BREAKS = System.getProperty("line.separator");
    private ExportSheetStyle styles;

    /**
     * Header width per sheet name, meaning the count of columns addSheet wrote; clear reads it to
     * build the dimension range and falls back to 0 for a sheet never added here.
     */
    private final Map<String, Integer> headerOffsets = new HashMap<>();

    public MultiSheetListDataExporter() {
        // A window of -1 turns off SXSSF's automatic flushing, so rows stay in memory until flush
        // or clear writes them to the compressed temp file.
        this.wb = new SXSSFWorkbook(-1);
        this.wb.setCompressTempFiles(true);
    }

    /**
     * Writes the header cells of one format and of its nested formats, and returns the number of
     * columns used from preOffset onward. Example: a format with three plain fields and one child
     * with two gives 3 from doWrite plus 2 from the child, so 5 with preOffset 0.
     */
    private static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropdownSheet, ExportSheetStyle styles, ExportWriterFormat format,
            Map<Integer, String> splitFlexColNames, int preOffset, boolean fillParent, String tempCode) {

        // Rows 0 to 2 carry machine-readable data (the entity marker, the comment/tips text and
        // the field keys); hiding them leaves only the caption row visible.
        SXSSFRow entityRow = getRow(sheet, 0);
        SXSSFRow commentRow = getRow(sheet, 1);
        SXSSFRow nameRow = getRow(sheet, 2);
        if (format.getHideFieldRow()) {
            entityRow.setHidden(Boolean.TRUE);
            commentRow.setHidden(Boolean.TRUE);
            nameRow.setHidden(Boolean.TRUE);
        }
        // With fillParent the captions go into row 0, the same row as the entity marker, and
        // addSheet later removes rows 1 and 2; otherwise the captions sit in row 3 and drop-down
        // validation starts at row 4.
        int titleRowIndex = fillParent ? 0 : 3;
        SXSSFRow titleRow = getRow(sheet, titleRowIndex);
        // A display name starting with "*" selects the highlight style for this format's marker
        // cell.
        CellStyle cellStyle = format.displayName != null && format.displayName.startsWith("*") ? styles.getTextHighLightStyle() : styles.getTitleStyle();
        String headContent = format.displayName + "#" + format.name;
        // The marker cell holds "displayName#name#tempCode", e.g. "*Staff#hr_staff#T01" for those
        // three values.
        String rowOneContent = headContent + "#" + tempCode;
        createCell(wb, entityRow, format.col + preOffset, cellStyle).setCellValue(rowOneContent);

        int offset = preOffset;
        // doWrite returns preOffset advanced by the columns its fields took; this can exceed the
        // field count when a field splits into several columns, or fall short when a split field
        // has no column list.
        offset = doWrite(wb, sheet, dropdownSheet, styles, format, splitFlexColNames, fillParent, commentRow, nameRow, titleRowIndex, titleRow, offset);

        for (ExportWriterFormat wr : format.next) {
            // Adds the offset that the child returns onto this format's own offset. addSheet keeps
            // the widest total for the sheet dimension.
            offset += writeHeader(wb, sheet, dropdownSheet, styles, wr, splitFlexColNames, preOffset, fillParent, tempCode);
        }
        return offset;
    }

    private static int doWrite(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropdownSheet, ExportSheetStyle styles, ExportWriterFormat format,
            Map<Integer, String> splitFlexColNames, boolean fillParent, SXSSFRow commentRow, SXSSFRow nameRow, int titleRowIndex, SXSSFRow titleRow,
            int offset) {
        // A field normally takes one column at format.col + offset; its InputType picks the
        // default cell style, a drop-down, a width floor, or a split into several columns.
        for (int i = 0; i < format.fields.size(); i++) {
            String fieldName = format.fields.get(i);
            Map<String, Object> property = format.properties.get(fieldName);

            boolean mustInput = false;
            int defaultColWidth = 0;
            String captionTemp = "";
            if (property != null) {
                mustInput = Boolean.TRUE.equals(property.get("MustInput"));

                Object inputType = property.get("InputType");
                // For id and pid fields, the key written to the name row has its dots turned into
                // underscores, e.g. "org.id" becomes "org_id".
                if ("id".equals(inputType) || "pid".equals(inputType)) {
                    fieldName = fieldName.replace('.', '_');
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getTextStyle());
                } else if (inputType instanceof JSONArray) {
                    JSONArray items = (JSONArray)inputType;
                    jsonArrayHandler(sheet, dropdownSheet, format, offset, property, items);
                } else if ("date".equals(inputType)) {
                    // Date and datetime set defaultColWidth to 60 and 80 as a floor for
                    // calcColumnWidth; 60 gives 60*256/8*2 = 3840 units.
                    defaultColWidth = 60;
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getDateStyle());
                } else if ("datetime".equals(inputType)) {
                    defaultColWidth = 80;
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getDatetimeStyle());
                } else if ("time".equals(inputType)) {
                    // Time columns get a newly built cell style with the "H:mm:ss" number format
                    // rather than one taken from styles.
                    CellStyle cs = wb.createCellStyle();
                    cs.setDataFormat(wb.createDataFormat().getFormat("H:mm:ss"));
                    sheet.setDefaultColumnStyle(format.col + offset, cs);
                } else if ("decimal".equals(inputType)) {
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getDecimalStyle(wb, (Map)null));
                } else if (!"basedata".equals(inputType) && !"flex".equals(inputType) && !"multilang".equals(inputType)
                        && !"largetext".equals(inputType)) {
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getTextStyle());
                } else {
                    // Basedata, flex, multilang and largetext fields may span several columns;
                    // splitColumn writes all their cells and returns the advanced offset itself,
                    // so the shared tail below and its offset++ are skipped.
                    offset = splitColumn(wb, sheet, nameRow, titleRow, commentRow, styles, format, splitFlexColNames, property, fieldName, offset,
                            titleRowIndex, mustInput, fillParent, defaultColWidth);
                    continue;
                }
                // Runs only when a property exists; with a null property the field gets no comment
                // cell, an empty caption and no width change.
                captionTemp = writeComment(wb, commentRow, format, styles, property, offset);
            }
            // Also writes fieldName into the name row unless fillParent is set.
            String caption = getPropertyString(wb, styles, format, fillParent, nameRow, offset, fieldName, property, mustInput);
            handlerOffSet(wb, sheet, styles, format, titleRowIndex, titleRow, offset, property, mustInput, defaultColWidth, caption);
            // Only the text before the first line break is compared, so at column 0, where the
            // comment is the multi-line tips block, only the first tip counts; if that text is
            // longer than the caption, the column is widened to fit it.
            String substring = captionTemp.contains(LINE_BREAKS) ? captionTemp.substring(0, captionTemp.indexOf(LINE_BREAKS)) : captionTemp;
            if (substring.length() > caption.length()) {
                Object colWidth = Objects.isNull(property) ? 0 : property.get("ColWidth");
                int designatedColWidth = colWidth instanceof Integer ? (Integer)colWidth : 0;
                sheet.setColumnWidth(format.col + offset, calcColumnWidth(substring, defaultColWidth, designatedColWidth));
            }
            offset++;
        }
        return offset;
    }

    /**
     * The caption is DisplayName, or a non-blank EntityDescription when names and marks are
     * exchanged, with "*" in front for must-input fields; a null property gives "".
     */
    private static String getPropertyString(SXSSFWorkbook wb, ExportSheetStyle styles, ExportWriterFormat format, boolean fillParent, SXSSFRow nameRow,
            int offset, String fieldName, Map<String, Object> property, boolean mustInput) {
        String caption = "";
        if (property != null) {
            String displayName = (String)property.get("DisplayName");
            String entityDescription = (String)property.get("EntityDescription");
            if (format.getExchangeNameAndMark() && StringUtils.isNotBlank(entityDescription)) {
                displayName = entityDescription;
            }
            caption = (mustInput ? "*" : "") + displayName;
        }
        if (!fillParent) {
            createCell(wb, nameRow, format.col + offset, styles.getTitleStyle()).setCellValue(fieldName);
        }
        return caption;
    }

    /**
     * Writes the caption into the title row with either the must-input style or the default title
     * style, sizes the column from the caption unless ColWidth overrides it, and attaches
     * InputDesc as a cell comment when that key is present. A null format counts as column 0.
     */
    private static void handlerOffSet(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles, ExportWriterFormat format, int titleRowIndex,
            SXSSFRow titleRow, int offset, Map<String, Object> property, boolean mustInput, int defaultColWidth, String caption) {
        int formatCol = Objects.isNull(format) ? 0 : format.col;
        SXSSFCell cell = createCell(wb, titleRow, formatCol + offset, mustInput ? styles.getTitleMustInputStyle() : styles.getTitleStyle("default"));
        cell.setCellValue(caption);

        if (null != property && null != sheet) {
            Object colWidth = property.get("ColWidth");
            int designatedColWidth = colWidth instanceof Integer ? (Integer)colWidth : 0;
            sheet.setColumnWidth(formatCol + offset, calcColumnWidth(caption, defaultColWidth, designatedColWidth));
        }

        if (property != null && property.containsKey("InputDesc")) {
            String tip = (String)property.getOrDefault("InputDesc", "");
            bindCellTip(sheet, cell, formatCol + offset, titleRowIndex, tip);
        }
    }

    /**
     * Each item's text is cut at its first "#", so "M#Male" lists "M"; empty lists and
     * MulComboProp fields get no drop-down.
     */
    private static void jsonArrayHandler(SXSSFSheet sheet, SXSSFSheet dropdownSheet, ExportWriterFormat format, int offset, Map<String, Object> property,
            JSONArray inputType) {
        List<String> items = new ArrayList<>();
        inputType.forEach(obj -> items.add(obj.toString().split("#", -1)[0]));
        if (!items.isEmpty() && !"MulComboProp".equals(property.get("PropType"))) {
            int currCol = format.col + offset;
            for (int j = 0; j < items.size(); j++) {
                // Choices run down the same column index on the hidden sheet from row 0, so each
                // list column owns a column there and the formula can point at a fixed range.
                getRow(dropdownSheet, j).createCell(currCol).setCellValue(items.get(j));
            }
            createDropdownList(sheet, currCol, items, dropdownSheet.getSheetName());
        }
    }

    private static int splitColumn(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFRow nameRow, SXSSFRow titleRow, SXSSFRow commentRow, ExportSheetStyle styles,
            ExportWriterFormat format, Map<Integer, String> splitFlexColNames, Map<String, Object> property, String fieldName, int offset, int titleRowIndex,
            boolean mustInput, boolean fillParent, int defaultColWidth) {
        // All three lists are keyed by field name; with no column list the field writes nothing
        // and offset comes back unchanged.
        List<String> splitCols = format.flexColumn.get(fieldName);
        List<String> splitColDisplayNames = format.flexColumnDisplay.get(fieldName);
        List<String> splitColDesc = format.flexColumnDesc.get(fieldName);
        if (splitCols != null) {
            for (int j = 0; j < splitCols.size(); j++) {
                // Within one pass of this loop, colIndex and format.col + offset name the same
                // column.
                int colIndex = format.col + offset;

                String splitColDisplayName = splitColDisplayNames.get(j);
                // When names and marks are exchanged, each split column may take its own part of a
                // "#"-separated EntityDescription; see getEntityDescription.
                if (format.getExchangeNameAndMark() && StringUtils.isNotBlank(property.get("EntityDescription"))) {
                    splitColDisplayName = getEntityDescription(splitCols.get(j), (String)property.get("EntityDescription"), splitColDisplayName);
                }

                // Keyed by absolute column index, in a map shared by every format of the sheet.
                splitFlexColNames.put(colIndex, splitColDisplayName);
                // Only the first split column gets the "*" mark and the must-input style, and only
                // that column writes the comment row.
                String caption = (j == 0 && mustInput ? "*" : "") + splitColDisplayName;
                sheet.setDefaultColumnStyle(colIndex, styles.getTextStyle());
                if (!fillParent) {
                    createCell(wb, nameRow, format.col + offset, styles.getTitleStyle()).setCellValue(splitCols.get(j));
                }
                SXSSFCell cell = createCell(wb, titleRow, colIndex, j == 0 && mustInput ? styles.getTitleMustInputStyle() : styles.getTitleStyle("default"));
                cell.setCellValue(caption);
                // There may be fewer descriptions than columns; columns past the end of the list
                // get no tip.
                if (j < splitColDesc.size()) {
                    bindCellTip(sheet, cell, format.col + offset, titleRowIndex, splitColDesc.get(j));
                }

                Object colWidth = property.get("ColWidth");
                int designatedColWidth = colWidth instanceof Integer ? (Integer)colWidth : 0;
                sheet.setColumnWidth(format.col + offset, calcColumnWidth(caption, defaultColWidth, designatedColWidth));

                if (j == 0) {
                    String comment = writeComment(wb, commentRow, format, styles, property, offset);
                    String substring = comment.contains(LINE_BREAKS) ? comment.substring(0, comment.indexOf(LINE_BREAKS)) : comment;
                    if (substring.length() > caption.length()) {
                        sheet.setColumnWidth(format.col + offset, calcColumnWidth(substring, defaultColWidth, designatedColWidth));
                    }
                }

                offset++;
            }
        }
        return offset;
    }

    /**
     * Picks a split column's caption from a "#"-separated description by matching the last dotted
     * segment of its key. Example: splitCol "org.number" with description "numberCode#nameTitle"
     * gives key "number", which matches "numberCode" and returns "Code". A description without "#"
     * is returned whole, and no match falls back to the display name. replaceFirst reads the key
     * as a regular expression.
     */
    private static String getEntityDescription(String splitCol, String EntityDescription, String splitColDisplayName) {
        if (!EntityDescription.contains("#")) {
            return EntityDescription;
        }

        String[] split = splitCol.split("\\.");
        String key = split[(split.length - 1)];
        String[] splitEntityDescription = EntityDescription.split("#");
        for (int index = 0; index < splitEntityDescription.length; index++) {
            if (splitEntityDescription[index].startsWith(key)) {
                return splitEntityDescription[index].replaceFirst(key, "");
            }
        }

        return splitColDisplayName;
    }

    /**
     * Binds a list validation to 0-based rows 4 to 10000 of currCol; its source is the first
     * items.size() cells of the same column on the drop-down sheet. Example: currCol 2 with three
     * items gives label "C" and, for a drop-down sheet named DDM_x, the formula "DDM_x!$C$1:$C$3".
     */
    public static void createDropdownList(SXSSFSheet sheet, int currCol, List<String> items, String dropDownSheetName) {
        String currColLabel = getColumnLabel(currCol + 1);
        String strFormula = String.format(Locale.ROOT, dropDownSheetName + "!$%s$%d:$%s$%d", currColLabel, 1, currColLabel, items.size());

        DataValidationHelper helper = sheet.getDataValidationHelper();
        CellRangeAddressList addressList = new CellRangeAddressList(4, 10000, currCol, currCol);
        DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
        DataValidation dataValidation = helper.createValidation(constraint, addressList);

        // The XSSF branch also turns on the error box, which Excel shows when a typed value is
        // outside the list.
        if (dataValidation instanceof XSSFDataValidation) {
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }

        sheet.addValidationData(dataValidation);
    }

    public static String getDropDownSheetName(String tag) {
        // Excel limits sheet names to 31 characters, so a longer name is cut; e.g. a 40-character
        // tag keeps its first 27 characters after the four-character prefix.
        String dropDownSheetName = DROP_DOWN_SHEET_PREX + tag;
        if (dropDownSheetName.length() > 31) {
            return dropDownSheetName.substring(0, 31);
        }
        return dropDownSheetName;
    }

    /**
     * Attaches the tip as a cell comment whose box is anchored at (colSeq, rowSeq) and reaches two
     * columns right and three rows down; a blank tip or a null sheet adds nothing.
     */
    private static void bindCellTip(SXSSFSheet sheet, SXSSFCell cell, int colSeq, int rowSeq, String tip) {
        if (!StringUtils.isBlank(tip) && null != sheet) {
            SXSSFDrawing sxssfDrawing = sheet.createDrawingPatriarch();
            Comment comment = sxssfDrawing
                    .createCellComment(new XSSFClientAnchor(0, 0, 0, 0, (short)colSeq, rowSeq, (short)colSeq + 2, rowSeq + 3));
            comment.setString(new XSSFRichTextString(tip));
            cell.setCellComment(comment);
        }
    }

    /**
     * Writes a field's comment-row cell and returns its text, or "" when blank. When names and
     * marks are exchanged and a description exists, the caption shows EntityDescription, so this
     * row shows DisplayName instead. At absolute column 0 the cell holds the full tips block,
     * wrapped and top-aligned, and that block is returned.
     */
    private static String writeComment(SXSSFWorkbook wb, SXSSFRow commentRow, ExportWriterFormat format, ExportSheetStyle styles,
            Map<String, Object> property, int offset) {
        String entityDesc = (String)property.get("EntityDescription");
        String inputDesc = (String)property.get("DisplayName");
        if (format.getExchangeNameAndMark() && StringUtils.isNotBlank(entityDesc)) {
            entityDesc = inputDesc;
        }
        if (format.col + offset == 0) {
            entityDesc = buildTips(format, commentRow, entityDesc, property).toString();
            CellStyle textHighLightStyle = styles.getTextHighLightStyle();
            textHighLightStyle.setVerticalAlignment(VerticalAlignment.TOP);
            textHighLightStyle.setWrapText(true);
            createCell(wb, commentRow, 0, textHighLightStyle).setCellValue(entityDesc);
        } else {
            if (StringUtils.isNotBlank(entityDesc)) {
                createCell(wb, commentRow, format.col + offset, styles.getTitleStyle()).setCellValue(entityDesc);
            } else {
                entityDesc = "";
            }
        }
        return entityDesc;
    }

    /**
     * Assembles two fixed localized tips, an optional #SetNULL tip, and the entity description
     * after a dashed separator, then sizes row 1 and column 0 to fit. Example: with SetNull
     * enabled and a description there are 2+1+2 = 5 lines, so the row is five default row heights
     * tall.
     */
    private static StringBuilder buildTips(ExportWriterFormat format, SXSSFRow commentRow, String entityDesc, Map<String, Object> property) {
        StringBuilder strb = new StringBuilder();
        List<String> tips = new ArrayList<>(8);
        tips.add(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求", "MultiSheetListDataExporter_0", "hrmp-hbp-business"));
        tips.add(ResManager.loadKDString("2、红色带星号（*）的字段为必录字段", "MultiSheetListDataExporter_1", "hrmp-hbp-business"));
        if (format.getEnableSetNull()) {
            tips.add(ResManager.loadKDString("#SetNULL（启用单元格输入NULL清空字段）", "MultiSheetListDataExporter_2", "hrmp-hbp-business"));
        }
        if (StringUtils.isNotBlank(entityDesc)) {
            tips.add("-----------");
            tips.add(entityDesc);
        }

        int lineCount = addTips(strb, tips);
        // The longest tip by character count sets column 0's width unless ColWidth is given; in
        // doWrite, handlerOffSet later sets that column's width again from the caption.
        Optional<String> maxLengthStr = tips.stream().max((o1, o2) -> o1.length() > o2.length() ? 1 : -1);
        commentRow.setHeightInPoints(lineCount * commentRow.getSheet().getDefaultRowHeightInPoints());
        Object colWidth = property.get("ColWidth");
        int designatedColWidth = colWidth instanceof Integer ? (Integer)colWidth : 0;
        commentRow.getSheet().setColumnWidth(0, calcColumnWidth(maxLengthStr.orElse(""), 0, designatedColWidth));
        return strb;
    }

    /**
     * Joins the tips with line separators, drops the trailing separator, and returns the line
     * count; buildTips always supplies at least two tips, so the delete never runs on an empty
     * builder.
     */
    private static int addTips(StringBuilder strb, List<String> tips) {
        for (String tip : tips) {
            strb.append(tip).append(LINE_BREAKS);
        }
        strb.delete(strb.length() - LINE_BREAKS.length(), strb.length());

        return tips.size();
    }

    /**
     * Converts a 1-based column number to its Excel letters. Example: 28 gives remainder 2 and
     * "B", leaving 1; the loop then adds "A", and reversing gives "AB". Likewise 52 gives "Z" then
     * "A", reversed to "AZ".
     */
    private static String getColumnLabel(int columnNo) {
        StringBuilder sb = new StringBuilder(5);
        int remainder;
        remainder = columnNo % 26;
        // A remainder of 0 means the last letter is Z, so 26 is taken off before dividing; e.g. 26
        // yields just "Z".
        if (remainder == 0) {
            sb.append('Z');
            columnNo = (columnNo - 26) / 26;
            remainder = 26;
        } else {
            sb.append(SOURCES[remainder - 1]);
            columnNo = (columnNo - remainder) / 26;
        }
        // The remaining value is decremented before each letter because the letters have no zero
        // digit.
        while ((columnNo -= 1) > -1) {
            remainder = columnNo % 26;
            sb.append(SOURCES[remainder]);
            columnNo = (columnNo - remainder) / 26;
        }
        return sb.reverse().toString();
    }

    /**
     * Returns a width in POI units of 1/256 character. A positive ColWidth wins as designated*32.
     * Otherwise the width is the larger of defColWidth*64 and (GBK byte length + 12) characters,
     * capped at 200 characters (51200). Example: "*Name" is 5 bytes, giving 256*17 = 4352, which
     * beats 3840 for a date floor of 60. GBK counts Chinese characters as two bytes each.
     */
    private static int calcColumnWidth(String caption, int defColWidth, int designatedColWidth) {
        if (designatedColWidth > 0) {
            return designatedColWidth * 32;
        }
        int colWidth;
        boolean flag = false;
        try {
            colWidth = Math.max((256 * defColWidth / 8) * 2, 256 * (caption.getBytes("GBK").length + 12));
        } catch (UnsupportedEncodingException e) {
            // Reached only when the JVM lacks GBK; UTF-8 lengths with a smaller padding of 8 are
            // used, and defColWidth is ignored.
            colWidth = 256 * (caption.getBytes(StandardCharsets.UTF_8).length + 8);
        }
        return Math.min(colWidth, 256 * 200);
    }

    /**
     * POI returns null for a name not in this workbook.
     */
    public SXSSFSheet getSheet(String sheetName) {
        return this.wb.getSheet(sheetName);
    }

    /**
     * Creates the main sheet and then its hidden drop-down sheet named from the first format,
     * writes every format's header, records the widest column total, and hides the drop-down
     * sheet. formats must be non-empty, because its first entry names both the styles and the
     * drop-down sheet.
     */
    public void addSheet(String sheetName, List<ExportWriterFormat> formats, boolean fillParent, boolean isMainEntity, String tempCode) {
        styles = new ExportSheetStyle(wb, formats.get(0).name);
        SXSSFSheet sheet = this.wb.createSheet(sheetName);

        String dropdownSheetName = getDropDownSheetName(formats.get(0).name);
        SXSSFSheet dropdownSheet = this.wb.createSheet(dropdownSheetName);

        Map<Integer, String> splitFlexColNames = new HashMap<>();
        int headerOffset = 0;
        for (ExportWriterFormat format : formats) {
            // Each top-level format starts at its own col, so the sheet width is the largest col
            // plus the columns written after it, not a sum.
            headerOffset = Math.max(headerOffset, format.col
                + writeHeader(wb, sheet, dropdownSheet, styles, format, splitFlexColNames, 0, fillParent, tempCode));
        }
        headerOffsets.put(sheetName, headerOffset);
        // The style reference receives rows 0 and 2, in swapped order when fillParent is set; it
        // is set only if not already filled.
        if (styles.getEntities() == null || styles.getFieldnames() == null) {
            styles.reference(getRow(sheet, fillParent ? 2 : 0),
                    getRow(sheet, fillParent ? 0 : 2));
        }

        int dropdownItemsSheetIndex = this.wb.getSheetIndex(dropdownSheetName);
        // The list validations on the data sheet still refer to the drop-down sheet while it is
        // hidden.
        if (dropdownItemsSheetIndex >= 0) {
            this.wb.setSheetHidden(dropdownItemsSheetIndex, true);
        }
        // With fillParent the comment and key rows are dropped after being written, leaving row 0
        // to hold both the marker and the captions.
        if (fillParent) {
            sheet.removeRow(sheet.getRow(1));
            sheet.removeRow(sheet.getRow(2));
        }
    }

    /**
     * Writes this sheet's in-memory rows to the temp file; with auto-flushing off, this method and
     * clear are the points where rows leave memory.
     */
    public void flush(SXSSFSheet sheet) throws IOException {
        sheet.flushRows();
    }

    /**
     * After flushing, the sheet dimension is reset so that it spans from A1 to the column for the
     * sheet's header width and the current row count.
     */
    public void clear(SXSSFSheet sheet) {
        try {
            this.flush(sheet);
        } catch (IOException e) {
            // An IO failure is only logged, and the dimension is still updated.
            log.error(e);
        }

        // The dimension is set on the CTWorksheet of the backing XSSF workbook; e.g. a header
        // width of 5 and 120 rows give "A1:E120".
        CTWorksheet ctSheet = this.wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
        ctSheet.getDimension().setRef("A1:" + getColumnLabel(headerOffsets.getOrDefault(sheet.getSheetName(), 0)) + sheet.getPhysicalNumberOfRows());
    }
}
