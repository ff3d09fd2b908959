package fenlenix.client.api.transport.http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.AppException;
import unnamed.RequestSender;

public class HttpRegistry implements RequestSender {

   private String url;

   public HttpRegistry() {
   }

   public void sendRequest(String v_host, String v_domain, String v_port, boolean sslFlag) {
     if (v_port == null) v_port = (sslFlag) ? ":8443" : ":8080";
     url = ((sslFlag) ? "https" : "http") + "://" + v_host + v_domain
       + v_port + "/netreg/reg";
  }

  /**
   * Sends a request to the server and waits for a reply
   *
   * @return result string
   **/

  public String sendRequestForReply(String v_domain, String serviceName,
    String serviceVersion, String location, String uniqueKey)
    throws IOException, AppException {

    // writeUTF rejects null, so optional fields are sent as empty strings; v_domain and
    // serviceName must not be null.
    if (serviceVersion == null) serviceVersion = "";
    if (location == null) location = "";
    if (uniqueKey == null) uniqueKey = "";

    HttpConnection con = (HttpConnection) Connector.open(url,
      Connector.READ_WRITE);
    con.setRequestMethod("POST");
    con.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
    con.setRequestProperty("Content-Language", "en-US");
    con.setRequestProperty("Cache-Control", "no-cache");

    DataOutputStream dos = new DataOutputStream(con.openOutputStream());
    // Request body is a short 1 followed by five UTF strings in this fixed order, which the server
    // reads positionally.
    dos.writeShort(1);
    dos.writeUTF(v_domain);
    dos.writeUTF(serviceName);
    dos.writeUTF(serviceVersion);
    dos.writeUTF(location);
    dos.writeUTF(uniqueKey);
    dos.close();

    DataInputStream dis = new DataInputStream(con.openDataInputStream());
    int httpCode;
    if ((httpCode = con.getResponseCode()) == HttpConnection.HTTP_OK) {
      byte retCode;
      String result;
      // Reply body is one status byte; 0 is followed by the result string, and any other value is
      // raised with that byte.
      if ((retCode = dis.readByte()) == (byte) 0) {
        result = dis.readUTF();
        dis.close();
        con.close();
        return result;
      } else {
        dis.close();
        con.close();
        throw new AppException("Registration error " + retCode);
      }
    } else { // Bad HTTP code
      dis.close();
      con.close();
      throw new IOException("response " + httpCode);
    }
  }
}
