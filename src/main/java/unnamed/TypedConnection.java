/*
 * Connection type that defines the names "text" and "binary".
 */
package unnamed;

import javax.microedition.io.Connection;

public interface TypedConnection extends Connection {
	public static final String textType = "text";

	public static final String binaryType = "binary";

}
