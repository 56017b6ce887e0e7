// Stand-in of the host platform class kd.bos.mvc.export.ExcelWriter, written from this project's callers.
package kd.bos.mvc.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/** Base of the list exporters: the workbook being written and the row and cell helpers. */
public class ExcelWriter {

    protected SXSSFWorkbook wb;

    /** The row at the index, made when it does not exist yet. */
    protected static SXSSFRow getRow(SXSSFSheet sheet, int index) {
        SXSSFRow row = sheet.getRow(index);
        return row != null ? row : sheet.createRow(index);
    }

    /** A new cell at the column, with the style. */
    protected static SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        if (style != null) {
            cell.setCellStyle(style);
        }
        return cell;
    }
}
