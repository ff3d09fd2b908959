/*
 * Holds a byte array payload; the setter stores the given reference.
 */
package unnamed;

public class BinaryMessage extends AppMessage implements ProtocolHandler {
	private byte[] data;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
