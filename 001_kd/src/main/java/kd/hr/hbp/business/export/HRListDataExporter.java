/*
 * Produces an xlsx export in three phases. The constructor builds a streaming workbook with a data
 * sheet and a hidden dropdown sheet, and writes all header rows through HRListDataExportHelper
 * while filling the caller's Header list. createData then writes record batches, one column per
 * Header in list order, and returns the next free row for the following batch. writeFile uploads
 * the result and disposes the workbook, so it must be the last call.
 */
package kd.hr.hbp.business.export;

import com.google.common.collect.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.mvc.export.ExcelWriter;
import kd.bos.mvc.export.ExportSheetStyle;
import kd.bos.service.metadata.export.ExportWriterFormat;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * description: 列表导出(单实体/多实体 通用版)
 */

public class HRListDataExporter extends ExcelWriter {

    /**
     * Receives both the header rows and the data rows.
     */
    private SXSSFSheet sheet;

    /**
     * Hidden sheet holding the option lists that dropdown validation formulas point at.
     */
    private SXSSFSheet dropdownSheet;

    /**
     * Styles bound to this workbook, used for header cells and the text style of data cells.
     */
    private ExportSheetStyle styles;

    /**
     * Excel 字段从 0 开始
     */
    private int headerOffset;


    /**
     * 创建工作簿并写入表头
     * @param sheetName sheet页名称
     * @param formats 格式信息
     * @param fillParent 是否去掉批注行和字段标识行
     * @param headers 收集写入的表头
     */
    public HRListDataExporter(String sheetName, List<ExportWriterFormat> formats, boolean fillParent, List<Header> headers) {
        // wb is the workbook field inherited from ExcelWriter. The 5000 below is the number of
        // rows kept in memory before older rows are flushed to temporary files.
        headerOffset = 0;
        //增加SXSSFWorkbook单次驻留内存的excel行数，同时压缩临时文件
        wb = new SXSSFWorkbook(5000);
        wb.setCompressTempFiles(true);
        styles = new ExportSheetStyle(wb);
        sheet = wb.createSheet(sheetName);
        dropdownSheet = wb.createSheet("dropdown_items_sheet");
        Map<Integer,String> propDisplayNames = new HashMap<>();
        boolean isMainEntityType =true;
        // Only the first format is the main entity. Each later format is written as a sub-entity
        // starting at the offset returned by the previous one.
        for (ExportWriterFormat writerFormat : formats) {
            headerOffset = HRListDataExportHelper.writeHeader(wb,sheet,dropdownSheet, styles, writerFormat, propDisplayNames,
                    headerOffset, fillParent,headers,isMainEntityType);
            isMainEntityType = false;
        }
        // When the styles have no entity or field-name reference yet, rows 0 and 2 are passed in,
        // swapped when fillParent is set.
        if(styles.getEntities() == null || styles.getFieldnames() == null){
            // 复位 entities, fieldnames (这里先固定在头部)
            styles.reference(
                    getRow(sheet, fillParent ? 2 : 0),
                    getRow(sheet, fillParent? 0: 2));
        }
        int dropdownItemsSheetIndex = wb.getSheetIndex("dropdown_items_sheet");
        if(dropdownItemsSheetIndex >= 0){
            wb.setSheetHidden(dropdownItemsSheetIndex, true);
        }
        // With fillParent the description row and key row are dropped.
        if(fillParent){
            //去掉批注行
            sheet.removeRow(sheet.getRow(1));
            //去掉字段标识行
            sheet.removeRow(sheet.getRow(2));
        }
    }

    /**
     * Writes one row per record starting at startIndex and returns the next free row index. For
     * example, startIndex 1 with 100 records fills rows 1 to 100 and returns 101. Column i always
     * holds headers.get(i), whatever format.col was.
     */
    public int createData(List<Header> headers, DynamicObjectCollection data,Set<String> canNotReadFields, int startIndex, Table<String, Long, DynamicObject> langResultTable) {
        for(int i = 0; i < data.size(); ++i){
            Row row = sheet.createRow(startIndex + i);
            int columnIndex = 0 ;
            for(Header header : headers){
                DynamicObject exportData = null;
                // Multilang values come from langResultTable, keyed by the header's entity name
                // and the record's "<name>.id" value; every other header reads the record itself.
                if("multilang".equals(header.getInputType())){
                    String idkey = header.getName() + "." + "id";
                    exportData = langResultTable.get(header.getName(), data.get(i).get(idkey));
                }else{
                    exportData = data.get(i);
                }
                writeData(header,exportData,columnIndex,canNotReadFields,row);
                columnIndex++;
            }
        }
        startIndex +=  data.size();
        return startIndex;
    }

    private void  writeData(Header header, DynamicObject exportData,int columnIndex,Set<String> canNotReadFields,Row row){
        String headerKey = header.getKey();
        Object value = null;
        // A missing multilang record or locale value leaves value null, while a missing record on
        // other headers gives an empty string.
        if("multilang".equals(header.getInputType())){
            String headerKeyProp = MultiLangHelper.getLangKeyProp(headerKey);
            if(Objects.nonNull(exportData) && Objects.nonNull(exportData.get(headerKeyProp))){
                OrmLocaleValue ormLocaleValue =  (OrmLocaleValue)exportData.get(headerKeyProp);
                if(Objects.nonNull(ormLocaleValue)){
                    value = ormLocaleValue.get(MultiLangHelper.getLangTag(headerKey));
                }
            }
        }else{
            value =  Objects.isNull(exportData) ? "" : exportData.get(headerKey);
        }
        Cell cell = row.createCell(columnIndex);
        dealViewRight(header, canNotReadFields, value, cell);
    }

    /**
     * The cell already exists before the view check, and isViewRight also receives it, so a field
     * the viewer cannot read still has a cell.
     */
    private void dealViewRight(Header header, Set<String> canNotReadFields, Object value, Cell cell) {
        //不是屏蔽字段就赋值
        boolean viewRight = MultiLangHelper.isViewRight(header, canNotReadFields,cell);
        if (viewRight){
            // For enum headers the stored value is replaced by its label. Boolean true and false
            // become "1" and "0" first, and a value with no entry in the map becomes null.
            if (header.getKeyValues() != null) {
                //为了兼容 checkBox字段。
                if(value instanceof Boolean){
                    value = value == Boolean.TRUE ? "1" : "0";
                }
                value = header.getKeyValues().get(value);
            }
            ExportSXSSWbGenerateHelper.writeValue(
                    cell,value, header.getInputType(), styles.getTextStyle());
        }
    }


    /**
     * Writes the workbook to memory, saves it as fileName plus ".xlsx" in the temp-file cache and
     * returns the URL. The finally block disposes temporary files and closes the workbook even on
     * failure.
     */
    public String writeFile(String fileName) throws IOException {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            wb.write(outputStream);
            outputStream.flush();
            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray())) {
                fileName += ".xlsx";
                return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inputStream, 10000);
            }
        } finally {
            wb.dispose(); // 删除临时生成文件
            wb.close();
        }
    }

}
