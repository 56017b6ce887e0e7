/*
 * Writes large exports to an xlsx file through a streaming POI workbook that keeps only the newest
 * 5000 rows in memory and compresses the rows it flushes to temporary files. The caller writes the
 * header with createHeaderForExportTpl, appends data batches with createData, feeding each
 * returned row index into the next call, and finally calls writeFile, which saves the bytes to the
 * temp file cache and disposes the workbook. Each data cell goes through dealViewRight, which
 * writes only when MultiLangHelper.isViewRight allows the column and maps enum values before
 * writeValue formats them by input type.
 */
package kd.hr.hbp.business.export;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExcelWriter;
import kd.hr.hbp.common.util.HRDateTimeUtils;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * description: 特别大的数据导出时，使用此型生成excel文档，
 * 临时文件会放在临时文件夹
 *
 */
public class ExportSXSSWbGenerateHelper extends ExcelWriter {

    private static final Log logger = LogFactory.getLog(ExportSXSSWbGenerateHelper.class);
    /**
     * Rows older than the newest 5000 are flushed to disk and can no longer be created or edited,
     * so rows must be written in ascending order.
     */
    private SXSSFWorkbook wb = new SXSSFWorkbook(5000);// 内存中保留最新5000行数据
    private SXSSFSheet ss;

    /**
     * description: 构造函数，构建后，创建默认sheet
     *
     */
    public ExportSXSSWbGenerateHelper() {
        wb.setCompressTempFiles(true); //临时文件压缩
        ss = wb.createSheet("sheet1");
    }

    /**
     * description: 创建excel头，返回创建的行数
     *
     */
    public int createHeaderForExportTpl(List<Header> headers) {
        // The header always takes row 0, so the first createData call should start at index 1, the
        // value this method returns.
        SXSSFRow row = ss.createRow(0);
        int columIndex = 0;
        for (Header header : headers) {
            SXSSFCell cell = row.createCell(columIndex);
            cell.setCellValue(header.getDisplayName());
            // A new cell style is created for every header cell.
            cell.setCellStyle(getHeadColumnStyle(wb));
            // Each column's width is derived from its header text only; data values never widen
            // it.
            setColumnWidth(ss, columIndex, header.getDisplayName());
            columIndex ++;
        }
        return 1;
    }

    /**
     * description: 创建数据列，返回下一行的行索引
     *
     */
    public int createData(List<Header> headers, DynamicObjectCollection data, Set<String> canNotReadFields, int startIndex,
        Table<String, Long, DynamicObject> langResultTable) {
        // Row i of the batch lands at startIndex + i; for startIndex 1 and three rows, rows 1, 2
        // and 3 are written and 4 is returned.
        for (int i = 0; i < data.size(); i++) {
            Row row = ss.createRow(startIndex + i);
            int columIndex = 0;
            DynamicObject exportData = null;
            Object value = "";
            for (Header header : headers) {
                String headerKey = header.getKey();
                // Multilang columns do not read the value from the row itself: the header name and
                // the row's "<name>.id" value select a record in langResultTable, and its locale
                // value is read for the language tag taken from the header key.
                if ("multilang".equals(header.getInputType())) {
                    // Reset per column so that a missing record or locale value leaves an empty
                    // string rather than the previous column's value.
                    value = "";
                    String idKey = new StringBuilder().append(header.getName()).append(".").append("id").toString();
                    exportData = langResultTable.get(header.getName(), data.get(i).get(idKey));
                    String headerKeyProp = MultiLangHelper.getLangKeyProp(headerKey);
                    if (Objects.nonNull(exportData) && Objects.nonNull(exportData.get(headerKeyProp))) {
                        OrmLocaleValue ormLocaleValue = (OrmLocaleValue)exportData.get(headerKeyProp);
                        if (Objects.nonNull(ormLocaleValue)) {
                            value = ormLocaleValue.get(MultiLangHelper.getLangTag(headerKey));
                        }
                    }
                } else {
                    exportData = data.get(i);
                    value = Objects.isNull(exportData) ? "" : exportData.get(headerKey);
                }

                // Every cell is created as a string cell, even when writeValue later stores a
                // number in it.
                Cell cell = row.createCell(columIndex, CellType.STRING);
                // 实现多语言导出时权限处理
                dealViewRight(canNotReadFields, header, value, cell);
                columIndex ++;
            }
        }
        return startIndex + data.size();
    }

    /**
     * description:  写文件,写入临时缓冲区，返回临时文件路径地址
     *
     */
    public String writeFile(String fileName) throws IOException {
        try(
            ByteArrayOutputStream outStream = new  ByteArrayOutputStream()) {
            // The whole workbook is serialised into memory before it is handed to the cache as an
            // input stream.
            wb.write(outStream);
            outStream.flush();
            try (
                ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray())) {
                // The ".xlsx" suffix is added here, so callers pass the name without extension;
                // the returned string is the URL given by the temp file cache.
                fileName += ".xlsx";
                return CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsUrl(fileName, inStream, 10000);
            }
        } finally {
            // Runs whether or not saving failed: dispose removes the streaming temp files and
            // close releases the workbook, so the helper cannot be written to after writeFile.
            wb.dispose();
            wb.close();
        }
    }

    /**
     * description: 导出列数据时，为列重设宽度
     *
     */
    private void setColumnWidth(Sheet sheet, int columIndex, String displayName){
        // Width is 512 units per byte of the name in the platform default charset; a four-byte
        // name gives 4 * 2 * 256 = 2048, i.e. eight characters in POI's 1/256 units.
        int cellLength = displayName.getBytes(Charset.defaultCharset()).length;
        sheet.setColumnWidth(columIndex, cellLength * 2 * 256);
    }

    /**
     * description:获取excel头列样式
     *
     */
    private  CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        CellStyle headColumnStyle = wb.createCellStyle();
        //边框风格，细实线
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        //添加颜色
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_40_PERCENT.getIndex());
        //填充方式
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setHidden(false); //是否隐藏
        return headColumnStyle;
    }

    private static String formatTimeStr(int time) {
        if (time < 0)
        {
            return null;
        }
        // Splits a seconds count into clock parts, wrapping hours at 24; 3725 gives 01:02:05 and
        // 90000 gives 01:00:00, while negative input returns null.
        int second = time % 60;
        int minute = (time /= 60) % 60;
        int hour = (time /= 60) % 24;

        return String.format("%02d:%02d:%02d", new Object[] { Integer.valueOf(hour), Integer.valueOf(minute), Integer.valueOf(second) });
    }

    /**
     * 单元格赋值的工具方法
     * @param cell    单元格
     * @param value   值   需要注意的是：对于数值类型：如果数字位数超过11位，会采用字符串导入
     * @param inputType 对象类型
     * @param defaultCellStyle 指定单元格格式
     */
    public static void writeValue(Cell cell, Object value, String inputType, CellStyle defaultCellStyle) {
        String pat ;
        // A null value leaves the cell untouched; time values must be Integer seconds and date or
        // datetime values must be Date, otherwise the casts throw.
        if (value == null) {
            return;
        }
        if ("time".equals(inputType))
        {
            cell.setCellValue(formatTimeStr(((Integer)value).intValue()));
        } else {
            if ("date".equals(inputType))
            {
                pat = "yyyy-MM-dd";
                cell.setCellValue(HRDateTimeUtils.format((Date)value, pat,null,null));
            }
            else if ("datetime".equals(inputType))
            {
                pat = "yyyy-MM-dd HH:mm:ss";
                cell.setCellValue(HRDateTimeUtils.format((Date)value, pat,null,null));
            } else if ("decimal".equals(inputType)) {
                // Precision objects and maps are read through their JSON "result" entry, 0 if
                // absent. Values within the digit limit become numeric cells and value is cleared
                // to skip the string write; larger map values are written as the BigDecimal's
                // string, and larger NumberPrecision values fall through to their own toString.
                if ((value instanceof NumberPrecision) || (value instanceof Map)) {
                    JSONObject dataMap = (JSONObject)JSONObject.toJSON(value);
                    BigDecimal decimal = new BigDecimal(dataMap.getOrDefault("result", 0).toString());
                    if (!isDecimalTooBig(decimal.toString())) {
                        cell.setCellValue(decimal.doubleValue());
                        value = null;
                    } else if ((value instanceof Map)) {
                        value = decimal;
                    }
                }
                if (value != null){
                    cell.setCellValue(value.toString());
                }
            } else {
                String val = value.toString();
                // 32767 is the longest text an Excel cell holds; longer values are replaced by the
                // localised message followed by that limit.
                if ((val != null) && (val.length() >= 32767)) {
                    String msg = ResManager.loadKDString("\u6570\u636e\u957f\u5ea6\u8d85\u8fc7\u5355\u5143\u683c\u652f\u6301\u7684\u6700\u5927\u957f\u5ea6", "HRListDataExporter_0",
                        "hrmp-hbp-business", new Object[0]);
                    val = "ERROR:" + msg + 32767;
                }
                // The supplied style is applied only to values handled by this fallback branch.
                if (defaultCellStyle != null) {
                    cell.setCellStyle(defaultCellStyle);
                }
                cell.setCellValue(val);
            }
        }
    }

    public static boolean isDecimalTooBig(String decimalStr) {
        // Measures the last index up to the final non-zero digit after a decimal point, minus one
        // for a leading minus, so the point itself counts. "123456789012" gives 11 and passes,
        // "1234567890123" gives 12 and is too big; "-123.4500" stops at index 6, drops to 5 for
        // the sign and passes.
        int lastIndex = decimalStr.lastIndexOf('.');
        int length = decimalStr.length() - 1;
        if (lastIndex >= 0) {
            while ((length > lastIndex) && (decimalStr.charAt(length) == '0')) {
                length--;
            }
        }
        if (decimalStr.startsWith("-")) {
            length--;
        }
        return length > 11;
    }

    public static int calcColumnWidth(String caption, int defColWidth) {
        int colWidth;
        try {
            // Takes the larger of 256 * defColWidth / 8 * 2 and the caption's GBK byte length plus
            // 12 characters, capped at 51200; defColWidth 100 and a four-byte caption give
            // max(6400, 4096) = 6400.
            colWidth = Math.max(256 * defColWidth / 8 * 2, 256 * (caption.getBytes("GBK").length + 12));
        } catch (UnsupportedEncodingException e) {
            colWidth = 51200;
        }
        return Math.min(colWidth, 51200);
    }

    /**
     * 实现多语言导出时权限处理
     */
    private void dealViewRight(Set<String> canNotReadFields, Header header, Object value, Cell cell) {
        // Nothing is written when the column is not readable. Enum columns map the raw value
        // through the header's key values, with Boolean.TRUE turned into "1" and any other Boolean
        // into "0" before the lookup; a value with no entry gives null, which writeValue skips.
        boolean viewRight = MultiLangHelper.isViewRight(header, canNotReadFields, cell);
        if (viewRight) {
            // 处理枚举
            if (Objects.nonNull(header.getKeyValues())) {
                if (value instanceof Boolean) {
                    value = value == Boolean.TRUE ? "1" : "0";
                }
                value = header.getKeyValues().get(value);
            }
            ExportSXSSWbGenerateHelper.writeValue(cell, value, header.getInputType(), null);
        }
    }

}
