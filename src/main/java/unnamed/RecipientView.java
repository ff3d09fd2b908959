/*
 * Collects recipient addresses for the screen that opened it. Each command is stored as
 * currentCommand, and refresh makes populate build the matching mode: an entry form, the address
 * book browser, or the names chosen so far. Chosen entries go into two parallel vectors, and Done
 * hands control back to the previous screen.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class RecipientView extends ScreenBase {

    private final static Command enterCommand = new Command(Strings.lookup("cmd.enter"), Command.SCREEN, 1);
    private final static Command lookupCommand = new Command(Strings.lookup("cmd.lookup"), Command.SCREEN, 2);
    private final static Command doneCommand = new Command(Strings.lookup("cmd.done"), Command.OK, 3);
    private final static Command okCommand = new Command(Strings.lookup("cmd.ok"), Command.OK, 1);

    private final Vector addresses = new Vector();
    private final Vector displayNames = new Vector();

    private Command currentCommand = null;
    /**
     * The screen shown again on Cancel; it is also sent the Done command.
     */
    private ScreenBase previous;

    private TextField addressField;
    private ChoiceGroup typeChoice;

    private String contactName;
    /**
     * Exists only when the controller has a transfer target, and offers that target as a one-step
     * recipient.
     */
    private Command contactCommand = null;

    public RecipientView(final Controller app, final ScreenBase prev) {
        super(Strings.lookup("view.recip.title"), app);
        previous = prev;

        contactName = app.getTransferTarget();

        if (contactName != null) {
            contactCommand = new Command(contactName, Command.SCREEN, 0);
        }

        addCommand(Controller.CANCEL_COMMAND);
    }

    public void populate() {
        if (currentCommand == enterCommand) {
            typeChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
            addressField = new TextField(Strings.lookup("view.recip.field.title") + ":", "", 128, TextField.ANY);
            typeChoice.append(Strings.lookup("view.recip.email"), null);
            typeChoice.append(Strings.lookup("view.recip.skype"), null);
            typeChoice.append(Strings.lookup("view.recip.fenlenix"), null);
            append(typeChoice);
            append(addressField);
            // The entry mode keeps only OK and Cancel.
            removeCommand(enterCommand);
            removeCommand(lookupCommand);
            removeCommand(doneCommand);
            if (contactCommand != null) {
                removeCommand(contactCommand);
            }
            addCommand(okCommand);
        } else if (currentCommand == lookupCommand) {
            try {
                // commandAction expects the browser to report a choice as List.SELECT_COMMAND with
                // itself as the displayable, and to send BACK_COMMAND to leave.
                final AddressBookBrowser abb = new AddressBookBrowser(app.getMidlet(), this, session, this, Controller.BACK_COMMAND, null);
                abb.setCommandListener(abb);
                app.getDisplay().setCurrent(abb);
            } catch (Exception e) {
                // If the browser cannot be opened, the error goes to the controller's error
                // display and this form stays empty.
                e.printStackTrace();
                app.showError("" + e);
            }
        } else {
            // list the recipients chosen so far
            removeCommand(okCommand);
            addCommand(enterCommand);
            addCommand(lookupCommand);
            if (contactCommand != null) {
                addCommand(contactCommand);
            }
            if (addresses.size() > 0) {
                // Done appears only once at least one address is held.
                addCommand(doneCommand);
            }
            if (displayNames.size() == 0) {
                append(Strings.lookup("view.recip.info"));
            } else {
                final Enumeration en = displayNames.elements();
                while (en.hasMoreElements()) {
                    append(en.nextElement() + "\n");
                }
            }
        }
    }

    public void commandAction(final Command c, final Displayable d) {
        currentCommand = c;
        if (c == contactCommand) {
            addresses.addElement(contactName);
            displayNames.addElement(contactName);
            removeCommand(contactCommand);
        } else if (c == okCommand) {
            final String addr = addressField.getString().trim();
            final int sel = typeChoice.getSelectedIndex();
            // Selections 0, 1 and 2 follow the order appended in populate; the prefix goes before
            // the typed address.
            final String pre = sel == 0 ? "mailto:" : (sel == 1 ? "skype:" : "fenlenix:");
            // An empty address, or an e-mail address without '@', raises an alert that returns to
            // this form. The early return skips refresh, so the entry form and its typed text
            // stay.
            if (addr.length() == 0 || (sel == 0 && addr.indexOf('@') == -1)) {
                final Alert alert = new Alert("!!!", Strings.lookup("view.recip.err.addr"), null, AlertType.ERROR);
                app.getDisplay().setCurrent(alert, d);
                return;
            }
            // For example, type 1 with "abc" stores "skype:abc". That string is also the display
            // name and becomes the controller's transfer target.
            final String sadd = pre + addr;
            addresses.addElement(sadd);
            displayNames.addElement(sadd);
            app.setTransferTarget(sadd);
        } else if (c == List.SELECT_COMMAND) {
            // The displayable is the browser, so the selected address and name are read from it.
            final AddressBookBrowser abb = (AddressBookBrowser) d;
            addresses.addElement(abb.getSelectedAddress());
            displayNames.addElement(abb.getSelectedName());
            app.setTransferTarget(abb.getSelectedAddress());
            app.getDisplay().setCurrent(this);
        } else if (c == Controller.BACK_COMMAND) {
            app.getDisplay().setCurrent(this);
        } else if (c == Controller.CANCEL_COMMAND) {
            // Cancel shows the previous screen, but the refresh below still rebuilds this one.
            app.getDisplay().setCurrent(previous);
        } else if (c == doneCommand) {
            previous.commandAction(c, d);
            return;
        }
        refresh();
    }

    /**
     * Returns the field itself, so the caller sees later additions.
     */
    public Vector getAddresses() {
        return addresses;
    }

}
