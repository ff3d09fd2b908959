/*
 * Static helpers: leveled logging that always prints levels up to 0 and records the last warning
 * text, a sleep that ignores interruption, a check for the push registry class, reflective object
 * creation, a string hash, and a reader that turns a name=value resource into Hashtable entries.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Util {

    public static String version = "2.1beta";
    public static String buildNumber = "875";
    public static String copyright = "Copyright (c) 2003-2006 Examplesoft GmbH. All Rights Reserved.";
    public static String vendor = "Examplesoft";

    private static Logger logger = new ConsoleLogger();
    /**
     * Positive levels print only up to this value, so with the default 0 they are all suppressed;
     * filter further limits them to one tag when set.
     */
    private static int logLevel = 0;
    private static String filter = null;
    /**
     * Text of the latest message at level -2 or lower, kept whether or not it was printed.
     */
    private static String lastError = null;


    public static void setLogLevel(final int lev) {
        logLevel = lev;
    }


    public final static void log(final int level, final String tag, final String meth, final Object msg) {
        if (isLoggable(level, tag)) {
            logger.log(level, tag, meth, msg);
        }
        if (level <= -2) {
            lastError = msg + "";
        }
    }


    public final static void log(final int level, final String tag, final String meth, final Object msg, final Object t) {
        if (isLoggable(level, tag)) {
            logger.log(level, tag, meth, msg, t);
        }
        if (level <= -2) {
            lastError = msg + "" + t;
        }
    }


    public static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Treats the push registry as present when its class loads; any Throwable from the lookup
     * means it is absent.
     */
    public static boolean hasPushRegistry() {
        try {
            Class.forName("javax.microedition.io.PushRegistry");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Needs an accessible no-argument constructor. Every failure, including the AppException
     * thrown inside the try, is rewrapped as "Cannot create instance of".
     */
    public static Object newInstance(final String className) throws AppException {
        try {
            final Class c;
            if ((c = Class.forName(className)) == null) {
                throw new AppException("Class not found: " + className);
            }
            return c.newInstance();
        } catch (Throwable t) {
            throw new AppException("Cannot create instance of " + className + ": " + t);
        }
    }

    /**
     * Base-32 polynomial over the string's bytes in the platform default encoding, using signed
     * byte values: "ab" gives 97 * 32 + 98 = 3202, and an empty string gives 0.
     */
    public static long hash(final String value) {
        final byte[] bytes = value.getBytes();
        final int len = bytes.length;
        if (len == 0) {
            return 0;
        }
        long hash = bytes[0];
        for (int i = 1; i < len; ++i) {
            hash = (hash * 32 + bytes[i]) % Long.MAX_VALUE;
        }
        return hash;
    }

    /**
     * Spaces and tabs are dropped before '=' and kept after it, so "host = x" stores "host" with "
     * x". A '#' ignores the rest of its line, as does a line that starts with '='. Returns false
     * only when the resource is missing; a read error is logged and true is still returned.
     */
    public static boolean loadConfig(String fileName, final Hashtable parms) {

        final String m = "loadConfig";

        // parser status
        boolean reading = false;
        boolean start = true;
        String name = null;
        String value = null;
        final StringBuffer sb = new StringBuffer(80);

        // open conf file
        if (fileName == null) {
            fileName = "/fenlenix.conf";
        }
        final InputStream is = Util.class.getResourceAsStream(fileName);
        if (is == null) {
            log(1, "", m, "no conf file: " + fileName);
            return false;
        }

        // read conf file
        int b;
        try {
            do {
                b = is.read();
                if (b == '=') {
                    if (sb.length() == 0) {
                        // no name
                        reading = true;
                    } else {
                        name = sb.toString();
                        sb.setLength(0);
                        start = false;
                    }
                } else if (b == '\n' || b == '\r' || b == -1) {
                    if (name != null) {
                        value = sb.toString();
                    }
                    sb.setLength(0);
                    reading = false;
                } else if (b == '#') {
                    reading = true;
                } else if (b == ' ' || b == '\t') {
                    if (!start && !reading) {
                        sb.append((char) b);
                    }
                } else {
                    if (!reading) {
                        sb.append((char) b);
                    }
                }
                // A pair is stored at the end of a line that had a name. A line without '=' leaves
                // name null and is discarded, and start is reset for the next name.
                if (name != null && value != null) {
                    parms.put(name, value);
                    name = null;
                    value = null;
                    start = true;
                }
            } while (b != -1);

        } catch (IOException e) {
            log(-2, "", m, "reading " + fileName, e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        return true;
    }


    /**
     * With logLevel 2 and no filter, levels 1 and 2 print and level 3 does not.
     */
    private final static boolean isLoggable(final int level, final String tag) {
        // levels up to 0 always appear
        if (level <= 0) {
            return true;
        }
        // check global level
        if (logger == null || level > logLevel) {
            return false;
        }
        // check specific filter, if set, following above
        if (filter != null && !filter.equals(tag)) {
            return false;
        }
        return true;
    }


}
