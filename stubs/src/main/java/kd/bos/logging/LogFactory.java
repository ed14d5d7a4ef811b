/* Stand-in for the Kingdee Cosmic platform: loggers writing to stderr (info and stack traces only with -Dstandin.log=info). */
package kd.bos.logging;

import java.io.PrintStream;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StderrLog(type.getSimpleName());
    }

    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        @Override
        public boolean isInfoEnabled() {
            String level = System.getProperty("standin.log", "warn");
            return "info".equalsIgnoreCase(level) || "debug".equalsIgnoreCase(level);
        }

        @Override
        public void info(String message) {
            info(message, new Object[0]);
        }

        @Override
        public void info(String message, Throwable t) {
            info(message, new Object[] {t});
        }

        @Override
        public void info(String format, Object... args) {
            if (isInfoEnabled()) {
                write("INFO", format, args);
            }
        }

        @Override
        public void warn(String message) {
            write("WARN", message, new Object[0]);
        }

        @Override
        public void warn(String message, Throwable t) {
            write("WARN", message, new Object[] {t});
        }

        @Override
        public void warn(String format, Object... args) {
            write("WARN", format, args);
        }

        @Override
        public void error(String message) {
            write("ERROR", message, new Object[0]);
        }

        @Override
        public void error(String message, Throwable t) {
            write("ERROR", message, new Object[] {t});
        }

        @Override
        public void error(String format, Object... args) {
            write("ERROR", format, args);
        }

        @Override
        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), new Object[] {t});
        }

        // "{}" takes the next argument; a Throwable left over at the end is printed after the line.
        private void write(String level, String format, Object[] args) {
            Object[] values = args == null ? new Object[0] : args;
            StringBuilder text = new StringBuilder();
            String rest = String.valueOf(format);
            int used = 0;
            int at;
            while ((at = rest.indexOf("{}")) >= 0 && used < values.length) {
                text.append(rest, 0, at).append(values[used++]);
                rest = rest.substring(at + 2);
            }
            text.append(rest);
            Throwable thrown = null;
            if (values.length > used && values[values.length - 1] instanceof Throwable) {
                thrown = (Throwable) values[values.length - 1];
            }
            PrintStream err = System.err;
            synchronized (err) {
                err.println("[" + level + "] " + name + " - " + text);
                if (thrown != null && isInfoEnabled()) {
                    thrown.printStackTrace(err);
                } else if (thrown != null && !text.toString().equals(String.valueOf(thrown))) {
                    err.println("    " + thrown);
                }
            }
        }
    }
}
