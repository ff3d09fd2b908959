/*
 * Tests storage without the user interface: an Inbox over a PersistentStorage, and the storage's
 * own record access as records are deleted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

import fenlenix.client.api.storage.pers.PersistentStorage;

public class StorageTest {

    /**
     * Every store lives in the same RMS set, so reopening a name finds the records written before.
     */
    static PersistentStorage store(String name) throws Exception {
        Phone.useRms("storage");
        PersistentStorage s = new PersistentStorage();
        s.setName(name);
        return s;
    }

    @Test
    public void theInboxDropsOnlyARepeatOfTheLastMessageAlsoAfterReopening() throws Exception {
        Inbox inbox = new Inbox(store("inbox"), null);
        inbox.open(true);
        inbox.addMessage(ReceiveTest.part("a", new byte[0]));
        inbox.addMessage(ReceiveTest.part("a", new byte[0]));
        inbox.addMessage(ReceiveTest.part("b", new byte[0]));
        inbox.addMessage(ReceiveTest.part("a", new byte[0]));
        // Only the immediate repeat of a is dropped; the a after b is kept, giving 3.
        assertEquals(3, inbox.count());
        inbox.close();
        inbox = new Inbox(store("inbox"), null);
        inbox.open(false);
        // After reopening, the last stored message is still a, so this a is dropped as well and
        // the count stays 3.
        inbox.addMessage(ReceiveTest.part("a", new byte[0]));
        assertEquals(3, inbox.count());
    }

    @Test
    public void getPutAndReadKeyPassOverDeletedRecords() throws Exception {
        PersistentStorage s = store("records");
        s.open(true);
        Message[] m = {ReceiveTest.part("m1", new byte[0]), ReceiveTest.part("m2", new byte[0]), ReceiveTest.part("m3", new byte[0])};
        for (Message each : m) {
            s.add(each);
        }
        assertEquals("m3", s.readKey());
        // Deleting m3 and m1 leaves m2 alone at index 0, with index 1 null, and readKey moves back
        // from m3 to m2.
        s.delete("m3", m[2].getAttachment());
        s.delete("m1", m[0].getAttachment());
        assertEquals(1, s.size());
        assertEquals("m2", s.get(0).getName());
        assertNull(s.get(1));
        assertEquals("m2", s.readKey());
        s.delete("m2", m[1].getAttachment());
        assertEquals("m2", s.readKey()); // the tag
        assertEquals(0, s.size());
    }
}
