package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Runs the exchange of AbstractHttpTransport over a stream connection that the subclass opens,
 * one request per connection: the request line and headers go out as an SA message, then the
 * body; the answer is an RA message whose command is the status code and whose headers are the
 * response headers, then the body until the connection closes.
 */
public abstract class BaseTransport extends AbstractHttpTransport {
    /**
     * The session's properties.
     */
    public Hashtable params;

    private ByteArrayOutputStream body;
    private Message reply;
    private DataInputStream in;

    public abstract void openConnection() throws IOException;

    public abstract void closeConnection();

    public abstract DataInputStream openInputStream() throws IOException;

    public abstract DataOutputStream openOutputStream() throws IOException;

    public synchronized void init(ClientConnection conn) throws AppException {
        params = conn.getProperties();
        super.init(conn);
    }

    public Object openRequest() throws IOException {
        body = new ByteArrayOutputStream();
        return Message.createSa("POST /servlets/hcs", null);
    }

    public void setHeader(Object request, String name, String value) {
        ((Message) request).headers.put(name, value);
    }

    /**
     * The body is kept until the response code is asked for, which sends the request.
     */
    public DataOutputStream getOutputStream(Object request) {
        return new DataOutputStream(body);
    }

    public int getResponseCode(Object request) throws IOException {
        setHeader(request, "Content-Length", "" + body.size());
        openConnection();
        DataOutputStream os = openOutputStream();
        ((Message) request).write(os);
        os.write(body.toByteArray());
        os.flush();
        in = openInputStream();
        reply = new Message();
        try {
            reply.readMessage(in);
        } catch (AppException e) {
            throw new IOException(e.getMessage());
        }
        return Integer.parseInt(reply.command);
    }

    public DataInputStream getInputStream(Object request) {
        return in;
    }

    public String getHeader(Object request, String name) {
        return (String) reply.headers.get(name);
    }

    public void closeRequest(Object request) {
        closeConnection();
    }
}
