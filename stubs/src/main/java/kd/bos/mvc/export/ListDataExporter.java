// Stand-in of the host platform class kd.bos.mvc.export.ListDataExporter, written from this project's callers.
package kd.bos.mvc.export;

/** The host's list exporter; the project only names it for its logger. */
public class ListDataExporter extends ExcelWriter {
}
