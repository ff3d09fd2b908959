/*
 * Checks the polling loop against relay conditions: a session cookie without attributes, a relay
 * outage and its end, credentials the relay has forgotten, and a protocol version that leads to
 * the version alert.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import java.io.IOException;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

import fenlenix.client.api.transport.http.HttpTransport;

public class SyncTest {

    /** The HTTP transport as behind a server whose session cookie has no attributes. */
    public static class BareCookieTransport extends HttpTransport {
        /**
         * Cutting each header at the first semicolon turns "s1; Path=/" into "s1", as if the
         * server had sent no cookie attributes.
         */
        public String getHeader(Object con, String name) throws IOException {
            String value = super.getHeader(con, name);
            return value == null ? null : value.split(";")[0];
        }
    }

    @Test
    public void aSessionCookieWithoutAttributesKeepsThePollingGoing() throws Exception {
        // The transport is named by its binary class name, with $ before the nested class.
        Phone p = Phone.registered("vic", "pw", "v-transport=unnamed.SyncTest$BareCookieTransport");
        TransportAndStorageTest.sendToSelf(p, "vic");
        p.exit();
    }

    @Test
    public void aRelayOutageIsShownAndPollingGoesOnAfterIt() throws Exception {
        Phone p = Phone.registered("olga", "pw");
        Phone.stopRelay();
        try {
            // While the relay is down, the status shows -2 and a Connect error; the relay is
            // restarted in finally so later tests still have it.
            p.until("Status: \\[-2\\] .*Connect");
        } finally {
            Phone.startRelay();
        }
        p.until("Status: connected");
        TransportAndStorageTest.sendToSelf(p, "olga");
        p.exit();
    }

    @Test
    public void badCredentialsClearTheNicknameAndTheNextCommandAsksToRegister() throws Exception {
        Phone p = Phone.registered("sam", "pw");
        // The restarted relay no longer knows sam, so the next poll fails with bad credentials,
        // which clears the nickname.
        Phone.restartRelay(); // forgets sam
        p.until("Status: \\[-2\\] bad credentials");
        assertNull(p.session().getNickname());
        p.press("New message");
        p.press("Cancel");
        p.until("RegistrationForm");
        p.exit();
    }

    @Test
    public void versionMismatchShowsTheVersionAlert() throws Exception {
        Phone p = new Phone("tom");
        p.until("Welcome");
        // A ver of 1 in the session properties must end in the version alert once registration has
        // succeeded.
        p.session().getProperties().put("ver", "1");
        p.press("OK");
        p.register("tom", "pw", "pw");
        p.until(Strings.lookup("view.nickname.regsucc"));
        p.untilHoldingRelay("MainView");
        p.until("alert: " + Strings.lookup("midlet.err.version"));
        p.exit();
    }
}
