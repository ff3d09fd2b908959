/*
 * Checks Message serialization and MessageConverter. roundTrip writes a message and asserts that
 * write's return value equals the bytes produced, then reads them back and asserts that
 * readMessage returns the same count. The tests cover a binary message with every field set, a
 * text part with no target or date, and a hand-built stream whose binary length is negative.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class MessageTest {

    static Message roundTrip(Message m) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        assertEquals(m.write(new DataOutputStream(bytes)), bytes.size());
        Message read = new Message();
        assertEquals(bytes.size(), read.readMessage(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
        return read;
    }

    @Test
    public void aBinaryMessageKeepsItsFieldsThroughConverterAndStream() throws Exception {
        BinaryMessage b = new BinaryMessage();
        b.setSource("relay");
        b.setTarget("ss.msg");
        b.setRoute(7);
        b.setAck(true);
        b.setRetained(true);
        b.setName("tmp:p:3");
        b.setProperty("dest", "fenlenix:bob");
        b.prepare();
        b.setData(new byte[] {3, 0, 1, 'x', 0x7f});
        Message m = MessageConverter.encode(b);
        // With ack and retained set and persistent not set, the encoded flags are exactly AR.
        assertEquals("AR", m.flags);
        BinaryMessage back = (BinaryMessage) MessageConverter.decode(roundTrip(m));
        assertEquals("relay", back.getSource());
        assertEquals("ss.msg", back.getTarget());
        assertEquals(7, back.getRoute());
        assertTrue(back.isAck() && back.isRetained() && !back.isPersistent());
        assertEquals("tmp:p:3", back.getName());
        assertEquals("fenlenix:bob", back.getProperty("dest"));
        // prepare stamped the date property, so both sides yield the same date.
        assertEquals(b.getDate(), back.getDate());
        assertArrayEquals(b.getData(), back.getData());
    }

    @Test
    public void aTextPartWithoutTargetOrDateConvertsToo() throws Exception {
        TextPart t = new TextPart();
        // The non-ASCII character checks that text survives encoding and decoding.
        t.setText("h\u00e9llo");
        t.setSource("relay");
        t.setName("n");
        Message m = roundTrip(MessageConverter.encode(t));
        assertEquals("*/*", m.target);
        TextPart back = (TextPart) MessageConverter.decode(m);
        assertEquals("h\u00e9llo", back.getText());
        // Without prepare there is no date property, so getDate returns null.
        assertEquals(null, back.getDate());
    }

    @Test
    public void aNegativeBinaryLengthIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header lines are written as plain bytes, then the length as a 4-byte int. A length
        // of -1 must make readMessage throw an IOException naming that size.
        out.writeBytes("BB     20\nsrc\nname\nss.msg\n0\n\n0\n");
        out.writeInt(-1);
        try {
            new Message().readMessage(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            fail("read");
        } catch (IOException e) {
            assertEquals("Bad input data size: -1", e.getMessage());
        }
    }
}
