/*
 * Sends a registration record to the server's /netreg/reg path over HTTP or HTTPS and returns the
 * reply text. setServer builds the URL and must run before register, which POSTs the short 1 and
 * then five UTF strings. register then reads a status byte: zero is followed by the result string,
 * and any other value raises AppException. A non-OK HTTP code raises IOException instead.
 */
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

   public void setServer(String v_host, String v_domain, String v_port, boolean sslFlag) {
     if (v_port == null) v_port = (sslFlag) ? ":8443" : ":8080";
     url = ((sslFlag) ? "https" : "http") + "://" + v_host + v_domain
       + v_port + "/netreg/reg";
  }

  /**
   * Sends a request to the server and waits for a reply
   *
   * @return result string
   **/

  public String register(String userId, String password,
    String firstName, String lastName, String email)
    throws IOException, AppException {

    // writeUTF rejects null, so optional fields are sent as empty strings; userId and
    // password must not be null.
    if (firstName == null) firstName = "";
    if (lastName == null) lastName = "";
    if (email == null) email = "";

    HttpConnection con = (HttpConnection) Connector.open(url,
      Connector.READ_WRITE);
    con.setRequestMethod("POST");
    con.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
    con.setRequestProperty("Content-Language", "en-US");
    con.setRequestProperty("Cache-Control", "no-cache");

    DataOutputStream dos = new DataOutputStream(con.openOutputStream());
    dos.writeShort(1);
    dos.writeUTF(userId);
    dos.writeUTF(password);
    dos.writeUTF(firstName);
    dos.writeUTF(lastName);
    dos.writeUTF(email);
    dos.close();

    DataInputStream dis = new DataInputStream(con.openDataInputStream());
    int httpCode;
    if ((httpCode = con.getResponseCode()) == HttpConnection.HTTP_OK) {
      byte retCode;
      String result;
      // A zero status byte means a UTF result string follows; any other byte is the server's error
      // code.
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
      // Both streams and the connection are closed on every path before returning or throwing.
      throw new IOException("response " + httpCode);
    }
  }
}
