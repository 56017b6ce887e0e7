// Stand-in of the host platform class kd.bos.fulltext.common.util.CommonUtil, written from this project's callers.
package kd.bos.fulltext.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CommonUtil {
    private CommonUtil() {
    }

    public static String getStackTrace(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
