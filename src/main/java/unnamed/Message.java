package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents a raw message read from or written to a stream.
 */
public class Message {

	/**
	 * Most checks compare only the first byte. A second byte of 'U' selects a UTF string body, so
	 * typeTU and typeXU share that format.
	 */
	public static final byte[] typeBB = { 'B', 'B' }; // binary data body.
	public static final byte[] typeTU = { 'T', 'U' }; // UTF encoding.
	public static final byte[] typeXU = { 'X', 'U' };
	public static final byte[] typeHA = { 'H', 'A' }; // heartbeat message.
	public static final byte[] typeSA = { 'S', 'A' }; // system administration command.
	public static final byte[] typeRA = { 'R', 'A' }; // response to system administration command.
	public static final byte[] typeUnknown = { '?', '?' };

	/**
	 * Type of message. One of the two-letter codes {@link #typeTU}, {@link #typeBB}, etc.
	 */
	public byte[] type = typeUnknown;

	/**
	 * Starts at 50 bytes and doubles when full. It is shared by every readLine call, so one
	 * Message must not be read from two threads at once.
	 */
	private byte[] buffer = new byte[50];
	private int bufferLength;

	/**
	 * Used as a hashtable key.
	 */
	private String name;

	public String source;
	public String target;
	public String route;
	public Object payload; // message body as byte[] (typeBB) or a UTF string.
	public String flags;
	public String command;
	public Hashtable headers;
	public Hashtable properties;

	private Object attachment;

	/**
	 * -1 means not yet measured. Only the read methods reset it, so set the public fields before
	 * the first size() or write().
	 */
	private int cachedSize = -1;

	/**
	 * Constructs a new Message with <code>type=null</code>. Use {@link #readMessage(DataInputStream)}
	 * or {@link #readBody(byte[], int, DataInputStream)} to initialize this message properly.
	 */
	public Message() {
		// Until a read sets the type, size() returns 0, while isTyped() and write() fail with
		// NullPointerException.
		this.type = null;
	}

	/**
	 * Contructs a new message with the specfied type.
	 * @param type Two character message type (e.g., {@link #typeTU}).
	 */
	public Message(final byte[] type) {
		if (type == null || type.length != 2) {
			throw new IllegalArgumentException("type.length != 2");
		}
		this.type = type;
	}

	/**
	 * Writes a string as ASCII followed by an end-of-line.
	 * @throws IOException if str contains a <code>'\n'</code>.
	 */
	public void writeLine(final String str, final DataOutputStream out)
			throws IOException {
		// A newline would end the field early on the reading side and shift every later field.
		if (str.indexOf('\n') >= 0) {
			throw new IOException("ASCII Strings may not contain end-of-lines");
		}
		// Encoded with the platform default, but readLine decodes ISO-8859-1, so only ASCII text
		// round-trips unchanged.
		out.write(str.getBytes());
		out.write('\n');
	}

	/**
	 * Writes a UTF encoded string.
	 */
	public void writeUTF(final String str, final DataOutputStream out)
			throws IOException {
		out.writeUTF(str);
	}

	/**
	 * Reads an ASCII String from the input. Specifically, this method reads bytes from the stream until an
	 * end-of-line is encountered.
	 * @throws IOException if the line exceeds 2097152 bytes.
	 */
	public String readLine(final DataInputStream in) throws IOException {

		bufferLength = 0;

		byte b;
		// The terminating '\n' is consumed but not stored. A stream that ends first raises
		// EOFException.
		while ((b = in.readByte()) != '\n') {
			if (bufferLength > 2097152) {
				throw new IOException("String exceeds MAX_DATA_LEN");
			}
			// Growth runs 50, 100, 200, ... bytes, copying only the bytes filled so far.
			if (bufferLength == buffer.length) {
				byte[] tmpBuffer = buffer;
				buffer = new byte[buffer.length * 2];
				System.arraycopy(tmpBuffer, 0, buffer, 0, bufferLength);
			}
			buffer[bufferLength++] = b;
		}

		// ISO-8859-1 maps each byte to one char, so the string length equals the bytes read.
		// size() relies on this.
		return new String(buffer, 0, bufferLength, "ISO-8859-1");
	}

	/**
	 * Reads a UTF encoded string.
	 */
	public String readUTF(final DataInputStream in) throws IOException {
		return in.readUTF();
	}

	/**
	 * Reads a message from the specified input. This is the main method you'll want to call to read
	 * a message.
	 */
	public int readMessage(final DataInputStream in) throws IOException,
			AppException {
		byte[] type = new byte[2];
		in.readFully(type);

		cachedSize = -1;
		// trim() strips the spaces that write() puts before the length.
		String str = readLine(in).trim();
		int bodySize;
		try {
			bodySize = Integer.parseInt(str);
		} catch (Throwable t) {
			throw new IOException("Malformed data: " + str);
		}
		readBody(type, bodySize, in);

		// 10 = 2 type bytes + seven-character length line + '\n'. For example, a body of 123 gives
		// 133.
		return bodySize + 10;
	}

	/**
	 * Reads the body of a message from the specified input.
	 */
	public void readBody(final byte[] type, final int bodySize,
			final DataInputStream in) throws IOException, AppException {

		// Copies the two bytes so later changes to the caller's array do not affect this message.
		this.type = new byte[2];
		this.type[0] = type[0];
		this.type[1] = type[1];

		cachedSize = -1;

		// bodySize is range-checked only. The body is then parsed field by field, not read by
		// count.
		if (bodySize > 2097152 || bodySize < 0) {
			throw new IOException("Bad input data size: " + bodySize);
		}

		if (isTyped()) {
			readTypedBody(in);
		} else {
			readCommandBody(in);
		}
	}

	/**
	 * Field order must match write(): source, name, target, route, flags, properties, then the
	 * body.
	 */
	private void readTypedBody(final DataInputStream in) throws IOException,
			AppException {
		source = readLine(in);
		name = readLine(in);
		target = readLine(in);
		route = readLine(in);
		flags = readLine(in);
		properties = readHeaders(in);

		// Only the first byte 'B' selects a binary body here, whereas write() compares both bytes.
		if (type[0] == typeBB[0]) {
			int dataLen = in.readInt();
			if (dataLen > 2097152 || dataLen < 0) {
				throw new IOException("Bad input data size: " + dataLen);
			}
			byte[] bytes = new byte[dataLen];
			in.readFully(bytes);
			payload = bytes;

		} else if (type[1] == 'U') {
			payload = in.readUTF();
		} else if (type[0] == typeHA[0]) {
			// Heartbeat message -- no body.
		} else {
			throw new IOException("Unsupported message type: " + type[0]);
		}
	}

	private Hashtable readHeaders(final DataInputStream in) throws IOException {
		// A malformed count raises NumberFormatException, not IOException. The line is not
		// trimmed, so padded counts fail too.
		int size = Integer.parseInt(readLine(in));
		if (size > 2097152 || size < 0) {
			throw new IOException("Bad header count: " + size);
		}
		// A duplicate key keeps the value read last.
		Hashtable headers = new Hashtable();
		for (int i = 0; i < size; i++) {
			String key = readLine(in);
			String value = readUTF(in);
			headers.put(key, value);
		}
		return headers;
	}

	/**
	 * Every type not matched by isTyped(), including unknown ones, is read as command plus
	 * headers.
	 */
	private void readCommandBody(final DataInputStream in) throws IOException {
		command = readLine(in);
		headers = readHeaders(in);
	}

	/**
	 * Returns the (size (bytes) of this message.
	 */
	public int size() throws IOException {
		if (type == null) {
			return 0;
		}
		if (cachedSize != -1) {
			return cachedSize;
		}

		// Same 10 header bytes as in readMessage.
		cachedSize = 10; // Type bytes and length line.

		// A typed message without a source counts only the 10 header bytes.
		if (isTyped() && source != null) {
			// Each line counts its characters plus one for '\n', which equals its byte count only
			// for ASCII.
			cachedSize += source.toString().length() + 1;
			cachedSize += name.length() + 1;
			cachedSize += target.length() + 1;
			cachedSize += route.length() + 1;
			cachedSize += flags.length() + 1;
			cachedSize += measureTable(properties);

			if (type[0] == typeBB[0]) {
				cachedSize += 4; // size indicator.
				cachedSize += ((byte[]) payload).length;
			} else if (type[1] == 'U') {
				cachedSize += utfLength(payload.toString());
			} else if (type[0] == typeHA[0]) {
				// Heartbeat message -- do nothing.
			} else {
				throw new IOException("Unsupported message type: " + type[0]);
			}
		} else if ((isSaType() || isRaType()) && command != null) {
			if (headers == null) {
				headers = new Hashtable(0);
			}
			// Counts the command line as four bytes, which matches a three-character command such
			// as "999" plus '\n'.
			cachedSize += 4;
			cachedSize += measureTable(headers);
		}

		return cachedSize;
	}

	private int utfLength(String str) {
		// 2 bytes of length prefix.
		int byteCount = 2;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if ((c >= 0x0001) && c <= 0x007F) {
				byteCount++;
			} else if (c > 0x07FF) {
				byteCount += 3;
			} else {
				byteCount += 2;
			}
		}
		return byteCount;
	}

	private int measureTable(final Hashtable h) {
		int size = 0;
		// The count line, for example 12 entries, gives "12\n" = 3 bytes.
		size += (h.size() + "").length() + 1;
		Enumeration en = h.keys();
		while (en.hasMoreElements()) {
			Object key = en.nextElement();
			Object value = h.get(key);
			// Each entry counts its key line plus the UTF value as writeTable emits them. A null
			// value raises NullPointerException.
			size += ((key + "").length() + 1) + utfLength(value.toString());
		}
		return size;
	}

	/**
	 * Writes this message to the specified output stream: the two-byte type, the body length
	 * as a seven-character line, then the body.
	 * @return The size of this message.
	 */
	public int write(final DataOutputStream out) throws IOException {
		// Must run before the length line is written, since that line carries size - 10.
		int size = size();
		// The length line is padded with spaces to seven characters.
		String str = "      " + (size - 10);
		out.write(type);
		writeLine(str.substring(str.length() - 7), out);

		if (isTyped()) {
			writeLine(source.toString(), out);
			writeLine(name, out);
			writeLine(target, out);
			writeLine(route, out);
			writeLine(flags, out);
			writeTable(out, properties);
			// Both type bytes are compared here.
			if (type[0] == typeBB[0] && type[1] == typeBB[1]) { // typeBB is a byte[].
				out.writeInt(((byte[]) payload).length);
				out.write(((byte[]) payload));
			} else if (type[1] == 'U') {
				writeUTF(payload.toString(), out);
			} else if (type[0] == typeHA[0]) {
				// Heartbeat message -- no body.
			} else {
				throw new IOException("Unsupported message type");
			}
		} else { // SA or RA type.
			writeLine(command, out);
			writeTable(out, headers);
		}
		return size;
	}

	private void writeTable(final DataOutputStream out, final Hashtable t)
			throws IOException {
		// A null table is written as count 0, which reads back as an empty table.
		if (t != null) {
			writeLine(t.size() + "", out);
			Enumeration en = t.keys();
			while (en.hasMoreElements()) {
				Object key = en.nextElement();
				writeLine(key + "", out);
				writeUTF(t.get(key) + "", out);
			}
		} else {
			writeLine("0", out);
		}
	}

	/**
	 * Determine if this is a Typed message, as opposed to a SA or a RA message. A typed
	 * message is either typeBB (binary), typeTU (UTF string), typeXU or typeHA.
	 */
	public boolean isTyped() {
		// Compares only the first byte, and the typed codes have distinct first letters.
		return type[0] == typeBB[0] ||
			type[0] == typeTU[0] ||
			type[0] == typeXU[0] ||
			type[0] == typeHA[0];
	}

	public boolean isSaType() {
		return type[0] == typeSA[0];
	}

	public boolean isRaType() {
		return type[0] == typeRA[0];
	}

	/**
	 * Returns true if this is a RA type message with the command field set to 999.
	 */
	public boolean isFinal() {
		// Requires command to be set on RA messages, otherwise this raises NullPointerException.
		return isRaType() && command.equals("999");
	}

	/**
	 * Does this message equal another message. Two messages are equal if they have the
	 * same name.
	 */
	public boolean equals(Object ob) {
		if (ob instanceof Message) {
			// Needs name set on this message, so call generateName or setName before equals,
			// hashCode or use as a Hashtable key.
			return name.equals(((Message) ob).name);
		} else if (ob instanceof String) {
			// Matching a String is one-way: String.equals(message) is always false.
			return name.equals(ob);
		} else {
			return false;
		}
	}

	/**
	 * hashCode() that is consistent with equals.
	 */
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Returns an extra object associated with this message.
	 */
	public Object getAttachment() {
		return attachment;
	}

	/**
	 * Sets an extra object to be associated with this message.
	 */
	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	/**
	 * Generates a name for this message.
	 * @param continued If true, prefixes the name with "tmp:".
	 * @param persistent If true, adds "p:", otherwise "v:".
	 * @param now Appends this local time value (milliseconds).
	 */
	public void generateName(final boolean continued, final boolean persistent,
			final long now) {
		// For example, continued, persistent and now=1000 give "tmp:p:1000".
		StringBuffer buf = new StringBuffer(25);
		buf.append((continued ? "tmp:" : ""));
		buf.append((persistent ? "p:" : "v:"));
		buf.append(now);
		name = buf.toString();
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	private static Message build(final byte[] requestType, final String command,
			final Hashtable headers) {
		Message msg = new Message(requestType);
		// A null table is replaced so size() and write() always have headers to measure and write.
		msg.headers = (headers == null ? new Hashtable(0) : headers);
		msg.command = command;
		return msg;
	}

	/**
	 * Creates a system administration request message (SA).
	 * @param command The SA command.
	 * @param headers Headers must always be non-null, so an empty one is created if this parameter is null.
	 */
	public static Message createSa(final String command, final Hashtable headers) {
		return build(typeSA, command, headers);
	}

	/**
	 * Creates a response to a system administration request (RA).
	 * @param command The response command.
	 * @param headers Headers must always be non-null, so an empty one is created if this parameter is null.
	 */
	public static Message createRa(final String command, final Hashtable headers) {
		return build(typeRA, command, headers);
	}

}
