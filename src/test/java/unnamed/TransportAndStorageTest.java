/*
 * Sends a message to oneself under other settings: the socket transport, a settings value followed
 * by a # comment, and a volatile storage driver that forgets the user after exit.
 */
package unnamed;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class TransportAndStorageTest {

    /**
     * Passes only once the self-addressed message is back in the inbox, which needs a full round
     * trip through the relay.
     */
    static void sendToSelf(Phone p, String nickname) {
        SendTest.compose(p, "to myself");
        SendTest.enter(p, 2, nickname);
        p.press("Done");
        p.until("Inbox: 1");
    }

    @Test
    public void theSocketTransportExchangesWithTheRelay() throws Exception {
        Phone p = Phone.registered("rosa", "pw", "v-transport=socket");
        sendToSelf(p, "rosa");
        p.exit();
    }

    @Test
    public void aSettingsCommentAddsNoBlanksToTheValue() throws Exception {
        Phone.registered("walt", "pw", "v-transport=socket# over TCP").exit();
    }

    @Test
    public void aVolatileSessionSendsAndReceivesAndIsForgotten() throws Exception {
        Phone p = Phone.registered("sofia", "pw", "v-dbdriver=volatile");
        sendToSelf(p, "sofia");
        p.exit();
        new Phone("sofia", "v-dbdriver=volatile").until("Welcome");
    }
}
