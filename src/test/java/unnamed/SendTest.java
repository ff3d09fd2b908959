/*
 * Exercises sending. The compose and enter helpers build a message of text parts and add one
 * recipient. The tests check the exact bytes that reach the recipient's queue, that the last
 * address becomes a one-step command, that an invitation reaches the relay, and that the recipient
 * form rejects bad addresses.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class SendTest {

    /**
     * Each text becomes one part, and the next Text press waits until the parts list is back; Done
     * then leads to the recipient list.
     */
    static void compose(Phone p, String... texts) {
        p.press("New message");
        for (String text : texts) {
            p.press("Text");
            p.text(text);
            p.press("OK");
            p.until("Parts");
        }
        p.press("Done");
        p.until("Recipients");
    }

    /**
     * type is the index of the address kind: in these tests 2 gives fenlenix: addresses and 0
     * gives mailto: ones.
     */
    static void enter(Phone p, int type, String address) {
        p.press("Enter");
        p.until("Address:");
        p.pick(0, type);
        p.set(1, address);
        p.press("OK");
    }

    @Test
    public void aMessageGoesThroughTheOutboxToTheRecipientsQueue() throws Exception {
        Phone.registered("henry", "pw").exit();
        Phone alice = Phone.registered("ida", "pw");
        compose(alice, "hello bob", "second part");
        enter(alice, 2, "henry");
        alice.until("fenlenix:henry");
        alice.press("Done");
        alice.until("MainView");
        compose(alice, "again");
        alice.until("\\{fenlenix:henry\\}"); // the last address as a one-step command
        alice.exit();

        Phone bob = Phone.registered("henry", "pw");
        bob.until("Inbox: 1");
        Message m = bob.session().getInbox().getMessage(0, 0);
        assertEquals("ss.msg", m.target);
        assertEquals("fenlenix:henry", m.properties.get("dest"));
        // Expected payload: tag 3 and writeUTF per text, then 0x7f; hello bob takes 1+2+9 bytes
        // and second part 1+2+11, so 27 in all.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(expected);
        out.write(3);
        out.writeUTF("hello bob");
        out.write(3);
        out.writeUTF("second part");
        out.write(0x7f);
        assertArrayEquals(expected.toByteArray(), (byte[]) m.payload);
        bob.exit();
    }

    @Test
    public void inviteSendsTheNumberToTheRelay() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Phone p = Phone.registered("jane", "pw");
        // System.out is captured only after registration, and the relay prints into the same JVM,
        // so the capture holds the invite's line.
        System.setOut(new PrintStream(printed, true));
        try {
            p.press("Invite");
            p.until("Phone number");
            p.set(0, "5551234");
            p.press("OK");
            p.until("MainView");
            // Polls up to 100 times at 100 ms, about ten seconds, because the relay line can come
            // after the main view is back.
            for (int i = 0; i < 100 && !printed.toString().contains("invitation for 5551234, ss.invite"); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(console);
            p.exit();
        }
        // The regex keeps only "relay: invitation for N, target" and drops the byte count that the
        // relay appends after a further comma.
        assertEquals("relay: invitation for 5551234, ss.invite", printed.toString().replaceAll("(?s).*(relay: invitation[^,]*, [^,]*),.*", "$1"));
    }

    @Test
    public void recipientViewRefusesAnEmptyAddressAndAnEmailWithoutAt() throws Exception {
        Phone p = Phone.registered("kim", "pw");
        compose(p, "hi");
        // An empty fenlenix address and an email without @ raise the same address alert and leave
        // the form open.
        enter(p, 2, "");
        p.until("alert: " + Strings.lookup("view.recip.err.addr"));
        p.press("OK");
        p.until("Address:");
        p.pick(0, 0);
        p.set(1, "carol.example.org");
        p.press("OK");
        p.until("alert: " + Strings.lookup("view.recip.err.addr"));
        p.press("OK");
        p.until("Address:");
        p.set(1, "carol@example.org");
        p.press("OK");
        // A mailto: recipient must not also appear as a fenlenix: address.
        assertEquals(-1, p.until("mailto:").indexOf("fenlenix:"));
        p.exit();
    }
}
