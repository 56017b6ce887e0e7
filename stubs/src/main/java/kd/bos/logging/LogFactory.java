// Stand-in of the host platform class kd.bos.logging.LogFactory, written from this project's callers: logs onto java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        return new JulLog(Logger.getLogger(name));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        /**
         * Only "{}" placeholders are filled, left to right, and extra placeholders stay as text. A
         * trailing Throwable argument is attached as the logged exception, and it is also printed
         * into the text if a placeholder is left for it.
         */
        private void log(Level level, String format, Object... args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable thrown = null;
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
            }
            StringBuilder sb = new StringBuilder();
            int argIndex = 0;
            String text = String.valueOf(format);
            for (int i = 0; i < text.length(); i++) {
                if (text.startsWith("{}", i) && args != null && argIndex < args.length) {
                    sb.append(args[argIndex++]);
                    i++;
                } else {
                    sb.append(text.charAt(i));
                }
            }
            logger.log(level, sb.toString(), thrown);
        }

        public void debug(String msg) { log(Level.FINE, msg); }
        public void debug(String format, Object... args) { log(Level.FINE, format, args); }
        public void info(String msg) { log(Level.INFO, msg); }
        public void info(String format, Object... args) { log(Level.INFO, format, args); }
        public void warn(String msg) { log(Level.WARNING, msg); }
        public void warn(String format, Object... args) { log(Level.WARNING, format, args); }
        public void error(String msg) { log(Level.SEVERE, msg); }
        public void error(String format, Object... args) { log(Level.SEVERE, format, args); }
        public void error(Throwable t) { logger.log(Level.SEVERE, String.valueOf(t), t); }
        public boolean isDebugEnabled() { return logger.isLoggable(Level.FINE); }
        public boolean isInfoEnabled() { return logger.isLoggable(Level.INFO); }
    }
}
