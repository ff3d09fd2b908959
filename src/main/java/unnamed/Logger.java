package unnamed;

/**
 * Destination of the log lines that Util passes on.
 */
public interface Logger {

    void log(int level, String tag, String meth, Object msg);

    void log(int level, String tag, String meth, Object msg, Object args);
}
