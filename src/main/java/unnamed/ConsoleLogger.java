/*
 * Formats each log entry as one line on standard error: a prefix chosen by level, then tag, method
 * name and message text. Both log methods pass through write, and the second one adds args to the
 * message text by string concatenation.
 */
package unnamed;

public class ConsoleLogger implements Logger {

    public void log(final int level, final String tag, final String meth, final Object msg) {
        write(level, tag, meth, msg.toString());
    }

    public void log(final int level, final String tag, final String meth, final Object msg, final Object args) {
        write(level, tag, meth, msg.toString() + args);

    }

    private void write(final int level, final String tag, final String meth, final String s) {
        final StringBuffer l = new StringBuffer();
        switch (level) {
            case -3:
                l.append("PANIC: ");
                break;
            case -2:
                l.append("WARN : ");
                break;
            case -1:
                l.append("NOTE : ");
                break;
            case 0:
                l.append("DEBUG: ");
                break;
            default:
                // Levels outside -3 to 0 print their number, so level 2 gives "[2]  :tag: meth:
                // text" with no space after the colon.
                l.append("[").append(level).append("]  :");
        }
        l.append(tag).append(": ").append(meth).append(": ").append(s);
        System.err.println(l);
    }

}
