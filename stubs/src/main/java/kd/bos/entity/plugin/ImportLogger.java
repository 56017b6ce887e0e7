// Stand-in of the host platform class kd.bos.entity.plugin.ImportLogger, written from this project's callers.
package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ImportLogger {

    private ImportLogger() {
    }

    /** The exception with its stack trace, as text. */
    public static String formatException(Throwable ex) {
        StringWriter out = new StringWriter();
        ex.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
