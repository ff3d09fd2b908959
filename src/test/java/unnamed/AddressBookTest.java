/*
 * Drives the address book through the send view's Lookup. Delete with nothing selected raises an
 * alert. Added entries are listed as type:name, here mailto:Carol above relay:Oscar. Carol is
 * viewed and deleted, and selecting Oscar makes him the recipient. A later start as nora shows the
 * entry was kept.
 */
package unnamed;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class AddressBookTest {

    /**
     * type is the index in the form's first choice group: 0 gives a mailto entry and 2 a relay
     * entry.
     */
    static void add(Phone p, int type, String name, String address) {
        p.press("New");
        p.until("Name:");
        p.pick(0, type);
        p.set(1, name);
        p.set(2, address);
        p.press("Save");
    }

    @Test
    public void entriesAreAddedViewedDeletedKeptAndHandedToTheRecipients() throws Exception {
        Phone.registered("oscar", "pw").exit();
        Phone p = Phone.registered("nora", "pw");
        SendTest.compose(p, "hi");
        p.press("Lookup");
        p.until("Address Book");
        p.press("Delete");
        p.until("alert: .*No item selected");
        p.press("OK");
        p.press("Lookup");
        add(p, 2, "Oscar", "oscar");
        p.until("Address Book\nrelay:Oscar\n");
        add(p, 0, "Carol", "carol@example.org");
        p.until("Address Book\nmailto:Carol\nrelay:Oscar\n");
        p.pick(-1, 0);
        p.press("View");
        p.until("Address: mailto:carol@example.org");
        p.press("Back");
        p.until("Address Book\n");
        p.pick(-1, 0);
        p.press("Delete");
        p.until("Address Book\nrelay:Oscar\n\\{");
        p.press("SELECT");
        p.until("Recipients\nnull relay:Oscar");
        p.press("Done");
        p.press("Preferences");
        p.press("OK");
        p.exit();

        // Inbox: 1 for oscar confirms that nora's message to the picked recipient reached him.
        Phone.registered("oscar", "pw").until("Inbox: 1");
        p = new Phone("nora");
        SendTest.compose(p, "again");
        p.press("Lookup");
        p.until("Address Book\nrelay:Oscar\n");
        p.exit();
    }
}
