package fenlenix.client.api.transport.tcp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import unnamed.BaseTransport;

public class TcpTransport extends BaseTransport {
    private StreamConnection conn = null;
    private DataInputStream inputStream = null;
    private DataOutputStream outputStream = null;


    public TcpTransport() {
    }

    public void openConnection() throws IOException {
        String port;
        // Unlike the HTTP registry, v-port here has no colon. The default is 12013 with SSL and
        // 12012 without.
        if ((port = (String) params.get("v-port")) == null)
            port = "" + (secure ? 12013 : 12012);
        String request = (secure ? "ssl://" : "socket://") +
          params.get("v-host") + params.get("v-domain") + ":" + port;
        conn = (StreamConnection) Connector.open(request, Connector.READ_WRITE);
    }

    public void closeConnection() {
        // Close failures are ignored so cleanup never throws. The streams are closed too, since
        // the link stays open while one of them is.
        try {
            if (inputStream != null)
                inputStream.close();
        } catch (IOException ioe) {}
        try {
            if (outputStream != null)
                outputStream.close();
        } catch (IOException ioe) {}
        try {
            if (conn != null)
                conn.close();
        } catch (IOException ioe) {}
    }

    /**
     * @return the input stream, or null if there is no connection
     * @throws IOException if an I/O error occurs
     */
    public synchronized DataInputStream openInputStream() throws IOException {
        // Returns null before openConnection, so callers must check.
        if (conn == null) return null;
        return inputStream = conn.openDataInputStream();
    }

    public synchronized DataOutputStream openOutputStream() throws IOException {
        if (conn == null) return null;
        return outputStream = conn.openDataOutputStream();
    }
}
