/*
 * Builds a single-sheet .xls workbook from a list of row maps and a list of column heads, stores
 * it in the temporary file cache and returns its download URL. Row 0 holds the column aliases,
 * styled by getHeadColumnStyle. Each data row follows with one cell per head, looked up by the
 * head's column id. Column widths are set only after all cells are written, and then writeFiel
 * serializes the workbook. getExcelDownLoadUrl is the instance variant where isCustomColumn can
 * choose setSheetColumn for widths, while getExportExcelUrl always auto-sizes.
 */
package kd.hr.hbp.business.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * 导出excel辅助类.
 *
 */

public class HRExportDataHelper {

    private static final Log LOGGER = LogFactory.getLog(HREntityHelper.class);
    /**
     * Appended to the file name in writeFiel before the workbook is cached.
     */
    private static final String EXCEL_SUFFIX = ".xls";

    /**
     * Chooses the width step in getExcelDownLoadUrl: true routes to setSheetColumn, false to
     * setHeaderColumn.
     */
    public boolean isCustomColumn() {
        return isCustomColumn;
    }


    /**
     * Starts as false, which selects setHeaderColumn's auto-sizing.
     */
    private boolean isCustomColumn = false;


    /**
     * 方法描述：获取导出excel对应的下载地址
     *
     * @param fileName       导出的文件名称，暂不支持多sheet
     * @param exportDataList 对应返回列表数据
     * @param headDataList   对应表头整体数据
     * @return 下载地址
     */
    @SuppressWarnings("deprecation")
    public String getExcelDownLoadUrl(String fileName, List<Map<String, Object>> exportDataList,
                                      List<HRExportHeadObject> headDataList) throws IOException {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet();
        // The file name doubles as the sheet name and, with .xls appended, as the cached file
        // name.
        wb.setSheetName(0, fileName);
        // Upper bound of 255 characters, in POI's column width units of 1/256 of a character.
        int maxWidth = 255 * 256;
        // The head row goes into row 0 first, because createContentColumn writes data from row 1
        // on.
        createHeadColumn(wb, sheet, headDataList, 0);
        createContentColumn(wb, sheet, exportDataList, headDataList);
        //根据头部设置sheet列宽
        if (isCustomColumn()) {
            setSheetColumn(sheet, headDataList);
        } else {
            setHeaderColumn(headDataList, sheet, maxWidth);
        }
        return writeFiel(wb, fileName);
    }

    /**
     * 根据头部设置sheet单元格宽度
     *
     * @param sheet          指定sheet页面
     * @param headDataList   表头数据
     */
    public  void setSheetColumn(HSSFSheet sheet,List<HRExportHeadObject> headDataList){

    }

    /**
     * 方法描述：获取导出excel对应的下载地址
     *
     * @param fileName       导出的文件名称，暂不支持多sheet
     * @param exportDataList 对应返回列表数据
     * @param headDataList   对应表头整体数据
     * @return 下载地址
     */
    @SuppressWarnings("deprecation")
    public static String getExportExcelUrl(String fileName, List<Map<String, Object>> exportDataList,
                                           List<HRExportHeadObject> headDataList) throws IOException {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet();
        wb.setSheetName(0, fileName);
        int maxWidth = 255 * 256;
        createHeadColumn(wb, sheet, headDataList, 0);
        createContentColumn(wb, sheet, exportDataList, headDataList);
        //根据头部设置sheet列宽
        setHeaderColumn(headDataList, sheet, maxWidth);
        return writeFiel(wb, fileName);
    }

    /**
     * 根据头部设置sheet单元格宽度
     *
     * @param headDataList   表头数据
     * @param sheet          指定sheet页面
     * @param maxWidth       设置最大列宽
     */
    private static void setHeaderColumn(List<HRExportHeadObject> headDataList, HSSFSheet sheet, int maxWidth) {
        // One column per head entry: each is auto-sized, then doubled and capped at maxWidth. For
        // example, an auto width of 2560 becomes 5120, while 40000 doubles to 80000 and is cut to
        // 65280.
        for (int columnIndex = 0; columnIndex < headDataList.size(); columnIndex++) {
            sheet.autoSizeColumn((short) columnIndex);
            int columnWidth = sheet.getColumnWidth(columnIndex) * 2;
            sheet.setColumnWidth(columnIndex, columnWidth > maxWidth ? maxWidth : columnWidth);
        }
    }


    /**
     * 往excel里写入内容
     *
     * @param wb             Excel文件操作实例
     * @param sheet          指定sheet页面
     * @param exportDataList 指定值内容
     * @param headData       表头内容
     */
    private static void createContentColumn(HSSFWorkbook wb, HSSFSheet sheet, List<Map<String, Object>> exportDataList,
                                            List<HRExportHeadObject> headData) {
        for (int rowIndex = 0; rowIndex < exportDataList.size(); rowIndex++) {
            // Offset by one so data starts below the header row at index 0.
            HSSFRow contentRow = sheet.createRow(rowIndex + 1);
            for (int columnIndex = 0; columnIndex < headData.size(); columnIndex++) {
                HSSFCell columnCell = contentRow.createCell(columnIndex);
                // A missing or null value becomes an empty string, and any other value is written
                // as its String.valueOf text, so numbers and dates land as text cells.
                columnCell.setCellValue(String.valueOf(exportDataList.get(rowIndex).get(headData
                    .get(columnIndex).getColumnId()) == null ? "" : exportDataList.get(rowIndex)
                    .get(headData.get(columnIndex).getColumnId())));
            }
        }
    }

    /**
     * 创建头部标题行
     *
     * @param wb           Excel操作类
     * @param sheet        指定sheet页面
     * @param headData     表头内容集合
     * @param locationLine 行的下标
     */
    private static void createHeadColumn(HSSFWorkbook wb, HSSFSheet sheet, List<HRExportHeadObject> headData,
                                         int locationLine) {
        HSSFRow headRow = sheet.createRow(locationLine);
        HSSFCellStyle style = getHeadColumnStyle(wb);
        for (int columnIndex = 0; columnIndex < headData.size(); columnIndex++) {
            // A null head entry leaves its header cell uncreated, while the column index still
            // advances.
            if (null != headData.get(columnIndex)) {
                HSSFCell cell = headRow.createCell(columnIndex);
                cell.setCellValue(headData.get(columnIndex).getColumnAlias());
                cell.setCellType(CellType.STRING);
                cell.setCellStyle(style);
            }
        }
    }

    /**
     * 方法描述：获取excel表头的样式
     *
     * @param wb Excel操作类
     * @return 样式
     */
    private static HSSFCellStyle getHeadColumnStyle(HSSFWorkbook wb) {
        // A new style is made on each call; createHeadColumn calls this once and shares the style
        // across all header cells.
        HSSFCellStyle headColumnStyle = wb.createCellStyle();
        // 设置底边框
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        // 设置顶边框
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        // 设置左边框;
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        // 设置右边框;
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        // 设置单元格颜色
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_40_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        // 设置水平居中
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
        // 设置垂直居中
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // 设置隐藏
        headColumnStyle.setHidden(false);
        return headColumnStyle;
    }

    /**
     * 方法描述：创建excel文件，流的方式写入，返回api下载Url地址
     *
     * @param wb       Excel操作流
     * @param fileName 文件名称
     * @return 下载地址
     * @throws IOException 抛出到外部处理
     */
    private static String writeFiel(HSSFWorkbook wb, String fileName) throws IOException {
        // The workbook is fully written to memory, then replayed as an input stream for the cache.
        try (ByteArrayOutputStream outStream = new ByteArrayOutputStream();) {
            wb.write(outStream);
            outStream.flush();
            try (ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());) {
                fileName = fileName + EXCEL_SUFFIX;
                LOGGER.info("HRExportDataHelper file name:{}", fileName);
                // The returned URL is what both public methods hand back; for example, a fileName
                // of "report" is saved as "report.xls".
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
                LOGGER.info("HRExportDataHelper download url:{}", url);
                return url;
            }
        }
    }


}
