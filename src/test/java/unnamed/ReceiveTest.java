/*
 * Drives receiving end to end: a message one user sends is listed, viewed, detailed, answered and
 * deleted by another. Messages put straight into a session's inbox test how the viewer drops and
 * renders parts. The part and voice helpers build those messages and payloads in the byte layout
 * the tests use throughout: a tag byte per part, a UTF string or length-prefixed bytes, and 0x7f
 * at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class ReceiveTest {

    @Test
    public void aReceivedMessageIsListedViewedDetailedAnsweredAndDeleted() throws Exception {
        // kate must be known to the relay before jack addresses her, so she registers once and
        // exits first.
        Phone.registered("kate", "pw").exit();
        Phone jack = Phone.registered("jack", "pw");
        SendTest.compose(jack, "hello kate", "second part");
        // Address type 2 is the one that gives fenlenix: addresses, as kate's listing of the
        // sender shows.
        SendTest.enter(jack, 2, "kate");
        jack.press("Done");
        jack.until("MainView");

        Phone kate = Phone.registered("kate", "pw");
        kate.until("Inbox: 1");
        kate.press("Receive");
        // The entry shows the receive time as hh:mm and the sender that the relay wrote into
        // vip.ss.from.
        kate.until("\\[\\*\\d\\d:\\d\\d fenlenix:jack\\]");
        kate.press("View");
        kate.until("hello kate\\s+null second part");
        kate.press("OK");
        kate.press("Details");
        String details = kate.until("From: fenlenix:jack");
        // Details must give the date as hh:mm d.m.yyyy and a numeric size.
        assertTrue(details, details.matches("(?s).*Date: \\d\\d:\\d\\d \\d+\\.\\d+\\.\\d{4}.*Size: \\d+.*"));
        kate.press("OK");
        kate.press("View");
        kate.press("Reply");
        kate.press("Text");
        kate.text("thanks");
        kate.press("OK");
        kate.press("Done");
        kate.until("MainView");
        // kate's reply arriving in jack's inbox shows that Reply addresses the original sender.
        jack.until("Inbox: 1");
        jack.exit();

        kate.press("Receive");
        kate.press("Delete");
        kate.until("Inbox: 0");
        kate.exit();
        // A fresh start still shows zero messages, so the delete reached the stored inbox and not
        // just the screen.
        kate = new Phone("kate");
        kate.until("Inbox: 0");
        kate.exit();
    }

    /**
     * Builds an inbox message of typeBB with fixed relay fields and the given payload; only the
     * name differs between messages the tests add.
     */
    static Message part(String name, byte[] data) {
        Message m = new Message(Message.typeBB);
        m.source = "relay";
        m.setName(name);
        m.target = "ss.msg";
        m.route = "0";
        m.flags = "";
        m.properties = new java.util.Hashtable();
        m.payload = data;
        return m;
    }

    @Test
    public void aMessageOfAnotherTypeIsDroppedAndTheOthersAreListedAndViewed() throws Exception {
        Phone p = Phone.registered("ruth", "pw");
        // Tag 3, UTF length 0 and 5, the five letters of first, then the 0x7f end.
        p.session().getInbox().addMessage(part("first", new byte[] {3, 0, 5, 'f', 'i', 'r', 's', 't', 0x7f}));
        Message text = part("text", null);
        // Turned into typeTU with a String payload, this message is dropped by the receive list,
        // so two of the three remain.
        text.type = Message.typeTU;
        text.payload = "a text message";
        p.session().getInbox().addMessage(text);
        p.session().getInbox().addMessage(part("last", new byte[] {3, 0, 4, 'l', 'a', 's', 't', 0x7f}));
        p.press("Receive");
        p.until("Messages \\[\\*[^\\]]*\\] \\[[^\\]]*\\] \\n");
        assertEquals(2, p.session().getInbox().count());
        // The list shows the newest first, so entry 1 is the first message added.
        p.pick(0, 1);
        p.press("View");
        p.until("null first");
        p.exit();
    }

    /**
     * Tag 4, the MIME type as UTF, the sound length as a 4-byte int, the sound, then 0x7f;
     * audio/amr with 8 bytes gives 1+2+9+4+8+1 = 25 bytes.
     */
    static byte[] voice(String type, byte[] sound) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(4);
        out.writeUTF(type);
        out.writeInt(sound.length);
        out.write(sound);
        out.write(0x7f);
        return bytes.toByteArray();
    }

    @Test
    public void aVoicePartThatCannotBePlayedLeavesTheViewAnswering() throws Exception {
        Phone p = Phone.registered("nina", "pw");
        p.session().getInbox().addMessage(part("midi", voice("audio/midi", new byte[8])));
        // Eight zero bytes do not start with the AMR header, so the stub speaker reports an error
        // for this message.
        p.session().getInbox().addMessage(part("broken", voice("audio/amr", new byte[8])));
        p.press("Receive");
        p.press("View"); // the newest: AMR data that the speaker reports as an error
        p.until(Strings.lookup("view.recv.audio") + " " + Strings.lookup("cmd.done"));
        p.press("OK");
        p.pick(0, 1);
        p.press("View"); // no player for MIDI
        p.press("Details");
        // A message built by part never went through the relay and shows ? as its sender.
        p.until("From: \\?");
        p.press("OK");
        p.exit();
    }

    @Test
    public void renderingShowsAnEmptyMessageAndRefusesABadPartLength() throws Exception {
        Phone p = Phone.registered("leo", "pw");
        ByteArrayOutputStream bad = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bad);
        // A text part, then tag 1 with image/png whose declared length of 1000 exceeds the 10
        // bytes that follow, with no 0x7f end.
        out.write(3);
        out.writeUTF("before");
        out.write(1);
        out.writeUTF("image/png");
        out.writeInt(1000);
        out.write(new byte[10]);
        p.session().getInbox().addMessage(part("bad", bad.toByteArray()));
        // A payload that holds only the end byte renders as the empty-message text.
        p.session().getInbox().addMessage(part("empty", new byte[] {0x7f}));
        p.press("Receive");
        p.press("View"); // the newest first
        p.until(Strings.lookup("view.recv.empty"));
        p.press("OK");
        p.pick(0, 1);
        p.press("View");
        p.until("before");
        assertEquals(1, ((javax.microedition.lcdui.Form) p.current()).size()); // the image part is refused
        p.exit();
    }
}
