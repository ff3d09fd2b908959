package fenlenix.client.api.transport.http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.AbstractHttpTransport;

/**
 * Every method expects the Object returned by openRequest and casts it to HttpConnection, so any
 * other object throws ClassCastException.
 */
public class HttpTransport extends AbstractHttpTransport {
    public HttpTransport() {
    }

    /**
     * @param httpCon the connection object for the request
     * @param name header field name
     * @return the value of the response header field
     * @throws IOException if an I/O error occurs
     */
    public String getHeader(Object httpCon, String name) throws IOException {
        return ((HttpConnection) httpCon).getHeaderField(name);
    }

    /**
     * @param httpCon the connection object for the request
     * @return the response input stream
     * @throws IOException if an I/O error occurs
     */
    public DataInputStream getInputStream(Object httpCon) throws IOException {
        return ((HttpConnection) httpCon).openDataInputStream();
    }

    /**
     * @param httpCon the connection object for the request
     * @return the request output stream
     * @throws IOException if an I/O error occurs
     */
    public DataOutputStream getOutputStream(Object httpCon)
      throws IOException {
        return ((HttpConnection) httpCon).openDataOutputStream();
    }

    /**
     * @param httpCon The connection object for the request
     * @return the HTTP response code
     * @throws IOException if an I/O error occurs
     */
    public int getResponseCode(Object httpCon) throws IOException {
        // Reading the response code sends the request if it has not been sent yet.
        return ((HttpConnection) httpCon).getResponseCode();
    }

    /**
     * Opens a POST connection to the configured URL
     *
     * @return HttpConnection object
     * @throws IOException if an I/O error occurs
     */
    public Object openRequest() throws IOException {
        HttpConnection httpCon;
        // Uses the inherited url, which must be set first. READ_WRITE is required because a POST
        // both writes a body and reads a reply.
        httpCon = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
        httpCon.setRequestMethod("POST");
        return httpCon;
    }

    public void closeRequest(Object httpCon) throws IOException {
        ((HttpConnection) httpCon).close();
    }

    /**
     * Headers can be set only while the connection is still in setup state, before any stream is
     * opened or the response code is read.
     */
    public void setHeader(Object httpCon, String key, String value)
      throws IOException {
        ((HttpConnection) httpCon).setRequestProperty(key, value);
    }
}
