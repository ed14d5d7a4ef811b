/* Stand-in for the Kingdee Cosmic platform: the logger the plug-in writes to. */
package kd.bos.logging;

public interface Log {

    boolean isInfoEnabled();

    void info(String message);

    void info(String message, Throwable t);

    void info(String format, Object... args);

    void warn(String message);

    void warn(String message, Throwable t);

    void warn(String format, Object... args);

    void error(String message);

    void error(String message, Throwable t);

    void error(String format, Object... args);

    void error(Throwable t);
}
