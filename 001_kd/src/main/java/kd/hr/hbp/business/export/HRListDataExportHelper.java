/*
 * Builds the header rows of a streaming export sheet from ExportWriterFormat descriptions and
 * records a matching Header for each column it writes. writeHeader writes the entity label and
 * then hands the format's fields to writeExcelHeader. That method sends composite fields to
 * splitColumn, which writes one column per sub-key, and sends other fields to createHeader, which
 * writes one column. Enum fields also get a dropdown backed by the hidden dropdown sheet. Every
 * step passes along a running column offset that is added to format.col to place cells and returns
 * it advanced, and child formats are written by a recursive writeHeader call.
 */
package kd.hr.hbp.business.export;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.export.ExcelWriter;
import kd.bos.mvc.export.ExportSheetStyle;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.metadata.export.ExportWriterFormat;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * Only static helpers live here, so the getRow used to fetch header rows must come from the
 * ExcelWriter superclass.
 */
public class HRListDataExportHelper extends ExcelWriter {

    // 字母
    private final static String[] SOURCES = {
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
    };

    /**
     * 将列号转换为字母
     * <br/>
     * eg.: getColumnLabel(1) ==> A; getColumnLabel(30) ==> AD
     * @param columnNo 列号
     * @return 列字母
     */
    public static String getColumnLabel(int columnNo) {
        // Converts a 1-based column number into letters by appending digits from least significant
        // and reversing at the end. The first digit treats a remainder of 0 as Z, and later digits
        // treat what is left as 0-based. Trace 30: remainder 4 appends D, then (30-4)/26-1 = 0
        // appends A, then (0-0)/26-1 = -1 stops, giving AD. Trace 52: remainder 0 appends Z and
        // sets remainder to 26, then (52-26)/26-1 = 0 appends A, giving AZ.
        StringBuilder sb = new StringBuilder(5);
        int remainder = columnNo % 26;
        if (remainder == 0) {
            sb.append("Z");
            remainder = 26;
        } else {
            sb.append(SOURCES[remainder-1]);
        }
        while ((columnNo = (columnNo - remainder) / 26 - 1) > -1) {
            remainder = columnNo % 26;
            sb.append(SOURCES[remainder]);
        }
        return sb.reverse().toString();
    }

    /**
     * Writes text into row 1 at column format.col + offset. A non-blank EntityDescription is
     * written there. Otherwise a highlighted hover hint is written, but only when that is absolute
     * column 0. These are plain text cells; the hover tips themselves come from bindCellTip.
     */
    public static void writeComment(SXSSFWorkbook wb, SXSSFRow commentRow, ExportWriterFormat format, ExportSheetStyle styles, Map<String, Object> property, int offset ){
        //将批注描述和翻译名称分开存放
        String entityDesc = (String) property.get("EntityDescription");
        //当字段没有描述时，以填写要求作为批注，否则以描述作为批注。
        if (StringUtils.isNotBlank(entityDesc)){
            //offset是excel中的列序号
            createCell(wb, commentRow, format.col + offset, styles.getTitleStyle("default"))
                    .setCellValue(entityDesc);
        } else if(format.col + offset == 0){
            //预设一个批注，用于提示填写要求，预设在第一列头上。
            createCell(wb, commentRow, 0, styles.getTextHighLightStyle())
                    .setCellValue(ResManager.loadKDString("请将鼠标移到灰色标题行查看字段录入要求", "HRListDataExportHelper_0", "hrmp-hbp-business", new Object[0]));
        }
    }

    /**
     * 对复合类型的字段分列
     * @param sheet excel
     * @param commentRow 第一行（标题行）
     * @param nameRow 第二行（功能标识或隐藏）
     * @param titleRow 第三行（功能名称）
     * @param format 格式信息
     * @param property 字段属性
     * @param field 字段
     * @param offset 列偏移
     * @return 分列后的列偏移
     */
    public static int splitColumn(SXSSFWorkbook wb,
                                  SXSSFSheet sheet,
                                  SXSSFRow nameRow,
                                  SXSSFRow titleRow,
                                  SXSSFRow commentRow,
                                  ExportSheetStyle styles,
                                  ExportWriterFormat format,
                                  Map<String, Object> property,
                                  String field,
                                  int offset, int titleRowIndex,Map<Integer, String>  propDisplayNames,boolean mustInput,boolean fillParent,
                                  int defaultColWidth,List<Header> headers,String subEntityName,Object inputType,
                                  boolean isMainEntityType
                                  ){

        // The three lists run in parallel and are indexed by j. The display-name list must have at
        // least as many entries as the key list, while the description list may be shorter because
        // its use is guarded below.
        List<String> splitCols = format.flexColumn.get(field); //分列的key集合
        List<String> splitColDisplayNames = format.flexColumnDisplay.get(field); //分列的显示名称集合
        List<String> splitColDesc = format.flexColumnDesc.get(field); //分列的描述集合
        // When the field has no split-column entry the loop is skipped and the offset comes back
        // unchanged, so the field gets no column and no Header.
        if(splitCols != null){
            for(int j = 0; j < splitCols.size(); ++j){
                // colIndex is the absolute sheet column, and each pass advances offset by one. For
                // example, col 0, offset 3 and three sub-keys fill columns 3, 4 and 5 and return
                // 6.
                int colIndex = format.col + offset;
                propDisplayNames.put(colIndex, splitColDisplayNames.get(j));
                // Only the first sub-column carries the "*" required marker, matching the
                // must-input title style chosen below.
                String caption = (j == 0 && mustInput ? "*" : "") + splitColDisplayNames.get(j);
                sheet.setDefaultColumnStyle(colIndex, styles.getTitleStyle());
                //第二行（功能标识或隐藏）
                //在复合类型中，分列字段的匹配需要带复合字段前缀
                StringBuilder key = new StringBuilder();
                // For sub-entities the key becomes "<entity>.<subkey>", and
                // HRListDataExporter.writeData later reads each record with this key.
                if(subEntityName != null){
                    key.append(subEntityName).append(".");
                }
                key.append(splitCols.get(j));
                headers.add(
                        new Header(
                                key.toString()// 列字段(分列字段)
                                , caption //字段描述
                                , (String)inputType
                                ,format.name
                                ,isMainEntityType)
                );
                // The key row is written only when the key and comment rows are kept; the
                // Header is added either way, as createHeader does.
                if(!fillParent){
                    createCell(wb, nameRow, format.col + offset, styles.getNameStyle())
                            .setCellValue(splitCols.get(j));
                }
                // titleRow:第三行（功能名称）
                SXSSFCell cell = createCell(
                        wb,
                        titleRow,
                        colIndex,
                        j == 0 && mustInput  //复合类型的第一列必填（列表标题变红）
                                ? styles.getTitleMustInputStyle()
                                : styles.getTitleStyle("default")
                );
                cell.setCellValue(caption);

                //添加批注
                if(j < splitColDesc.size()){
                    // The tip is anchored at the title row, which is row 3, or row 0 when
                    // fillParent is set.
                    bindCellTip(sheet, cell, format.col + offset, titleRowIndex, splitColDesc.get(j));
                }
                // Width follows the caption text. defaultColWidth is always 0 here because
                // writeExcelHeader only sets it for types that are not split.
                sheet.setColumnWidth(
                        format.col + offset,
                        ExportSXSSWbGenerateHelper.calcColumnWidth(caption, defaultColWidth));
                // The field-level row-1 text is written once, above the first sub-column.
                if(j == 0){
                    //第一行(标题行)
                    writeComment(wb, commentRow, format, styles, property, offset);
                }
                ++offset;
            }
        }
        return offset;
    }

    /**
     * 绑定单元格提示
     * @param sheet sheet页对象
     * @param cell 单元格对象
     * @param colSeq 列号
     * @param rowSeq 行号
     * @param tip 绑定内容
     */
    public static void bindCellTip(SXSSFSheet sheet, SXSSFCell cell, int colSeq, int rowSeq, String tip) {
        // Blank tips add nothing. The comment box spans from the cell's own column and row to two
        // columns right and three rows down.
        if (!StringUtils.isBlank(tip)) {
            SXSSFDrawing drawing = sheet.createDrawingPatriarch();
            Comment comment = drawing.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, (short) colSeq, rowSeq, (short) colSeq + 2, rowSeq + 3));
            comment.setString(new XSSFRichTextString(tip));
            cell.setCellComment(comment);
        }
    }

    /**
     * 创建下拉列表
     * @param sheet sheet对象
     * @param currCol 当前列
     * @param items 下拉项
     */
    public static void createDropdownList(SXSSFSheet sheet, int currCol, List<String> items) {
        // currCol is 0-based, so it is shifted by one before conversion. Example: currCol 2 with
        // three items gives dropdown_items_sheet!$C$1:$C$3, the same column where
        // handleMulComboProp wrote the items.
        String currColLabel = getColumnLabel(currCol+1);
        String strFormula = String.format(Locale.ROOT, "dropdown_items_sheet!$%s$%d:$%s$%d", currColLabel, 1, currColLabel, items.size());
        DataValidationHelper helper = sheet.getDataValidationHelper();
        // The validation covers 0-based rows 4 to 10000 of the column, the rows below the four
        // header rows.
        CellRangeAddressList addressList = new CellRangeAddressList(4, 10000, currCol, currCol);
        DataValidationConstraint constraint = helper.createFormulaListConstraint(strFormula);
        DataValidation dataValidation = helper.createValidation(constraint, addressList);
        // XSSF 是隐藏箭头，HSSF 才是显示箭头
        if (dataValidation instanceof XSSFDataValidation) {
            // Only the XSSF branch turns on the error box, so there a typed value outside the list
            // is rejected with a message.
            dataValidation.setSuppressDropDownArrow(true);
            dataValidation.setShowErrorBox(true);
        } else {
            dataValidation.setSuppressDropDownArrow(false);
        }
        sheet.addValidationData(dataValidation);
    }

    /**
     * 获取某列样式
     * @param inputType 字段属性
     * @return 样式
     */
    public static CellStyle getColumnStyle(Object inputType, ExportSheetStyle styles, SXSSFWorkbook wb) {
        // A date, datetime or decimal field gets its own format, and any other type, null
        // included, falls back to the title style.
        return "date".equals(inputType) ? styles.getDateStyle()
                : "datetime".equals(inputType) ? styles.getDatetimeStyle()
                : "decimal".equals(inputType) ? styles.getDecimalStyle(wb, null) : styles.getTitleStyle();
    }

    /**
     * 获取列默认宽度
     * @param inputType 字段属性
     * @return 宽度
     */
    public static int getDefaultColWidth(Object inputType) {
        // Width hint passed on to calcColumnWidth: 60 for date, 80 for datetime and 0 for other
        // types.
        return "date".equals(inputType) ? 60 :
                "datetime".equals(inputType) ? 80 : 0;
    }

    /**
     * All header writers create cells through here, so every cell gets its style as it is created.
     */
    protected static SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * The header rows are fixed: row 0 holds entity labels "displayName # name", row 1
     * descriptions, row 2 field keys and row 3 titles. With fillParent the titles go into row 0,
     * so the first field's title cell can replace the entity label at the same column.
     */
    public static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropdownSheet,
                                  ExportSheetStyle styles, ExportWriterFormat format,
                                  Map<Integer, String>  propDisplayNames,
                                  int preOffset, boolean fillParent, List<Header> headers,boolean isMainEntityType){
        SXSSFRow entityRow = getRow(sheet, 0); // 实体列表，隐藏的
        SXSSFRow commentRow = getRow(sheet, 1); // 第一行（标题行）
        SXSSFRow nameRow = getRow(sheet, 2); // 第二行（功能标识或隐藏）
        int titleRowIndex = fillParent ? 0 : 3;
        SXSSFRow titleRow = getRow(sheet, titleRowIndex); // 第三行（功能名称）
        // Main-entity keys stay unprefixed, while child formats prefix their header keys with
        // their own name.
        String subEntityName = isMainEntityType?null : format.name;
        //"*"表示必填
        CellStyle cellStyle = format.displayName != null
                && format.displayName.startsWith("*")
                ? styles.getTextHighLightStyle() : styles.getTitleStyle();
        // A display name starting with "*" marks a required entity and gets the highlight style.
        createCell(wb, entityRow, format.col + preOffset, cellStyle)
                .setCellValue(format.displayName + " # " + format.name);
        int offset = preOffset;
        // offset starts at preOffset. It comes back advanced by one for each simple field and by
        // the split count for each composite field.
        offset = writeExcelHeader(
                wb,sheet,dropdownSheet, offset, commentRow, nameRow, titleRow,
                subEntityName, styles, format, propDisplayNames, titleRowIndex, fillParent, headers
                ,isMainEntityType
        );

        List<ExportWriterFormat> subExportWriterFormats = format.next;
        if(!CollectionUtils.isEmpty(subExportWriterFormats)){ //是否有子实体(一对多)
            // Each child starts again from preOffset, so its own format.col places its cells, and
            // its returned offset is added to the running total. Example: preOffset 0, five parent
            // columns and one child with three columns return 8.
            for(ExportWriterFormat subExportWriterFormat : subExportWriterFormats){
                // 递归写子实体头(offset逐步累计偏移)
                offset += writeHeader(
                        wb, sheet,dropdownSheet, styles, subExportWriterFormat, propDisplayNames,
                        preOffset, fillParent, headers,false
                );
            }
        }
        return offset;
    }

    /**
     * 写Excel标题（功能标识、功能名称、实体前缀）
     * @param sheet excel
     * @param nameRow 第二行（功能标识）
     * @param titleRow 第三行（功能名称）
     * @param subEntityName 子实体名，主实体时为null
     * @param format 格式信息
     * @param propDisplayNames 扩展字段展示名
     * @param offset 列偏移
     * @param isMainEntityType 是否是主实体类型
     * @return 写完后的列偏移
     */
    private static int writeExcelHeader(SXSSFWorkbook wb,
                                        SXSSFSheet sheet,
                                        SXSSFSheet dropdownSheet,
                                        int offset,
                                        SXSSFRow commentRow,
                                        SXSSFRow nameRow,
                                        SXSSFRow titleRow,
                                        String subEntityName,
                                        ExportSheetStyle styles,
                                        ExportWriterFormat format,
                                        Map<Integer, String>  propDisplayNames,
                                        int titleRowIndex,boolean fillParent
                                        ,List<Header> headers,boolean isMainEntityType) {
        // Fields are handled in list order, and Headers are added in that same order, which is the
        // order HRListDataExporter.createData writes values in.
        for(int i = 0; i < format.fields.size(); i++){
            String fieldName = format.fields.get(i);
            Map<String, Object> property = format.properties.get(fieldName);
            // A field with no property map still gets a column, with an empty caption, no tip, no
            // column style and a null input type.
            boolean mustInput = false;
            Object inputType = null;
            int defaultColWidth = 0;
            if(property != null) {
                mustInput = Boolean.TRUE.equals(property.get("MustInput"));

                // 列表标题(公共逻辑处理)
                inputType = property.get("InputType");
                // These composite types are split into sub-columns and skip createHeader, because
                // splitColumn adds its own Headers and row-1 text.
                if("basedata".equals(inputType)  || "flex".equals(inputType)
                        || "multilang".equals(inputType)
                        || "largetext".equals(inputType)){ //分列处理
                    offset = splitColumn(wb, sheet, nameRow, titleRow,commentRow, styles, format, property, fieldName, offset, titleRowIndex, propDisplayNames, mustInput, fillParent,defaultColWidth,headers,subEntityName,inputType,
                            isMainEntityType);
                    continue;
                }

                //处理下拉:INPUT_TYPE为JSONArray类型时，下拉项写入下拉项sheet页并引用
                if(inputType instanceof JSONArray){
                    // Enum options become a dropdown, and the column keeps no special style
                    // because the style branch below is skipped.
                    handleMulComboProp(inputType, property, format, offset, dropdownSheet, sheet);
                } else if("id".equals(inputType) || "pid".equals(inputType)){
                    // id and pid fields have their dots turned into underscores, so "org.id"
                    // becomes "org_id" in both the key cell and the Header key.
                    fieldName = fieldName.replace('.', '_');
                } else {
                    CellStyle columnStyle = getColumnStyle(inputType, styles, wb);
                    defaultColWidth = getDefaultColWidth(inputType); // 默认宽度
                    //设置某列样式
                    sheet.setDefaultColumnStyle(format.col + offset, columnStyle);
                }
                //第一行(标题行)批注
                writeComment(wb,commentRow,format,styles,property,offset);
            }

            // createHeader always uses exactly one column.
            offset = createHeader(wb, sheet, mustInput, offset, property, nameRow, titleRow, subEntityName, styles, format, fieldName,defaultColWidth, titleRowIndex, fillParent, headers,inputType
                    ,isMainEntityType);
        }
        return offset;
    }

    /**
     * Writes one column's key cell and title cell, attaches the InputDesc tip and adds its Header.
     * The caption is DisplayName, prefixed with "*" when the field is required.
     */
    private static int createHeader(SXSSFWorkbook wb, SXSSFSheet sheet, boolean mustInput, int offset, Map<String, Object> property, SXSSFRow nameRow, SXSSFRow titleRow, String subEntityName, ExportSheetStyle styles, ExportWriterFormat format, String fieldName, int defaultColWidth, int titleRowIndex, boolean fillParent, List<Header> headers,Object inputType
            ,boolean isMainEntityType) {
        String caption = "";
        if(property != null) {
            caption = (mustInput?"*":"") + property.get("DisplayName");
        }
        // Row-2 keys are skipped under fillParent because the exporter removes that row
        // afterwards.
        if(!fillParent){
            createCell(wb, nameRow, format.col + offset, styles.getTitleStyle())
                    .setCellValue(fieldName);
        }
        // 第三行（功能名称）
        SXSSFCell cell = createCell(wb, titleRow, format.col + offset,
                mustInput ? styles.getTitleMustInputStyle() : styles.getTitleStyle("default"));
        // 单元格内容最大字节数自适应
        cell.setCellValue(caption);
        sheet.setColumnWidth(format.col + offset, ExportSXSSWbGenerateHelper.calcColumnWidth(caption, defaultColWidth));

        // 添加批注
        if(property != null && property.containsKey("InputDesc")){
            String tip = (String)property.getOrDefault("InputDesc", "");
            bindCellTip(sheet, cell, format.col + offset, titleRowIndex, tip);
        }
        //提前设置好Headers
        //子实体字段的匹配需要带子实体前缀
        StringBuilder key = new StringBuilder();
        if(subEntityName != null){
            key.append(subEntityName).append(".");
        }
        key.append(fieldName);
        // Enum fields get a Header whose keyValues translate stored values to option labels. Other
        // fields get a plain Header that carries the input type.
        if(inputType instanceof JSONArray){
            parseEnumHeader(inputType, key, headers, caption, format.name, isMainEntityType);
        }else{
            headers.add(new Header(key.toString(),caption,(String)inputType,format.name,isMainEntityType));
        }
        ++offset;
        return offset;
    }

    //处理下拉:非多选下拉时，将下拉项写入下拉项sheet页的当前列，并为当前列创建下拉列表
    private static void handleMulComboProp(Object inputType, Map<String, Object> property,
                                           ExportWriterFormat format, int offset,
                                           SXSSFSheet dropdownSheet, SXSSFSheet sheet) {
        // Each option is read as "label # value" and only the label is kept, so "Male # 1" gives
        // "Male". An option without the separator is kept whole.
        List<String> items = new ArrayList<>();
        JSONArray jsonArr = ((JSONArray) inputType);
        jsonArr.forEach(obj -> {
            String item = obj.toString().split(" # ", -1)[0];
            items.add(item);
        });
        // Multi-select combos and empty option lists get no dropdown. Items fill rows 0 to n-1 of
        // the hidden sheet in the same column index as the main column, so each dropdown column
        // has its own list.
        if(!items.isEmpty() && !"MulComboProp".equals(property.get("PropType"))){
            int currCol = format.col + offset;
            for(int j = 0; j < items.size(); j++){
                getRow(dropdownSheet, j).createCell(currCol).setCellValue(items.get(j));
            }
            createDropdownList(sheet, currCol, items);
        }
    }

    /**
     * Builds the value-to-label map for an enum column, so "Male # 1" maps "1" to "Male". Options
     * that do not split into exactly two parts are treated as a boolean pair: the first maps "1"
     * and each later one maps "0", so the last such option wins "0". These keys match the
     * Boolean-to-"1"/"0" step in HRListDataExporter.dealViewRight.
     */
    private static void parseEnumHeader(Object inputType, StringBuilder key, List<Header> headers, String caption,String name
            ,boolean isMainEntityType) {
        Map<String, String> keyValue = new HashMap<>(3);
        JSONArray arrayInputType = (JSONArray) inputType;
        for (int i = 0 ; i < arrayInputType.size() ; i++){
            String temp = (String) arrayInputType.get(i);
            String[] split = temp.split("#");
            if (split.length == 2){
                keyValue.put(StringUtils.trim(split[1]),StringUtils.trim(split[0]));
            }else {
                //默认：第一个为True
                keyValue.put(i == 0 ? "1" : "0", StringUtils.trim(split[0]));
            }
        }
        // The Header's input type is fixed to "JSONArray" instead of the field's own type.
        Header header = new Header(key.toString(),caption,"JSONArray",name,isMainEntityType);
        header.setKeyValues(keyValue);
        headers.add(header);
    }
}
