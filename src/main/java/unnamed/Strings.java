package unnamed;

import java.util.Hashtable;

/**
 *   A class to manage localization strings.
 */ 
public final class Strings {

    private static final Hashtable strings = new Hashtable(); 

    /**
     * The result comes only from the second loadConfig call.
     */
    public static boolean load(String resource) { 
	Util.loadConfig(null, strings);
	return Util.loadConfig(resource, strings); 
    }
    
// returns the value associated with the
// passed key, or "???" if the key is not found.
 public static String lookup(String key) {
     String foundVal = (String)strings.get(key);
     if (foundVal != null) { return foundVal; }
     // A missing key is logged and returns "???" instead of null, so callers can display it
     // directly.
     Util.log(-2, "SRSRC", "get", "not found: " + key);
     return "???";
 }
}
