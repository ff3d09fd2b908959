/*
 * Shows a sorted, optionally filtered list of address book names and lets the user pick, view, add
 * or delete entries. All entries live in one table keyed by "ab:" plus the name, with the address
 * as value; the constructor fills it from Util.loadConfig and then from the store, and each add or
 * delete writes the whole table through writeConfig. reload rebuilds the rows from the table. A
 * pick is passed to the outside listener as SELECT_COMMAND with this list, and the listener then
 * reads the pair through the getters.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

import fenlenix.client.api.storage.pers.PersistentStorage;

public class AddressBookBrowser extends List implements CommandListener
{
	private MIDlet midlet;
	private Displayable parent;
	/**
	 * Both stay null until a SELECT and are cleared again on back, so they are only meaningful
	 * while the listener handles SELECT_COMMAND.
	 */
	private String selectedName = null;
	private String selectedAddress = null;
	/**
	 * Prefix tested against the full key, "ab:" included; null keeps every entry.
	 */
	private String filter;

	private Form detailForm;
	private Command backCommand;
	private Command newCommand = new Command ("New", Command.SCREEN, 2);
	private Command viewCommand = new Command ("View", Command.SCREEN, 1);
	private Command deleteCommand = new Command ("Delete", Command.SCREEN, 4);
	private Command saveCommand = new Command ("Save", Command.SCREEN, 1);
	private CommandListener listener;
	private PersistentStorage storage;
	/**
	 * Keys without the "ab:" prefix are skipped by reload but stay in the table given to
	 * writeConfig.
	 */
	private final Hashtable entries = new Hashtable();

	public AddressBookBrowser (final MIDlet midlet, final Displayable parent, final ClientConnection connection,
			final CommandListener listener,
			final Command backCommand, final String filter)
	throws AppException, RecordStoreException, IOException
	{
		super ("Address Book", List.IMPLICIT);
		this.midlet = midlet;
		this.parent = parent;
		this.listener = listener;
		this.backCommand = backCommand;
		this.filter = filter;
		this.storage = (PersistentStorage) connection.getInbox().getStore ();
		Util.loadConfig (null, entries);
		storage.readConfig (entries);
		reload ();

		addCommand (this.backCommand);
		addCommand (viewCommand);
		addCommand (deleteCommand);
		addCommand (newCommand);
		setCommandListener (this);
		Display.getDisplay(this.midlet).setCurrent(this);
	}

	public String getSelectedName ()
	{
		return selectedName;
	}

	public String getSelectedAddress ()
	{
		return selectedAddress;
	}

	private void deleteSelected () throws AppException, IOException, RecordStoreException
	{
		int selection = requireSelection ();
		// The row text is read before delete, because afterwards the index points at the next row
		// or past the end.
		String selectedString = getString (selection);
		delete (selection);
		entries.remove("ab:" + selectedString);
		storage.writeConfig(entries);
	}

	private void showEditor()
	{
		AddressForm af = new AddressForm();
		af.addCommand(backCommand);
		af.addCommand(saveCommand);
		af.setCommandListener(this);
		Display.getDisplay(midlet).setCurrent(af);
	}

	private void saveEntry(final AddressForm af)
	{
		String addressUri = af.getAddressUri();
		try {
			// Hashtable.put replaces the address when the name already exists, so saving an
			// existing name edits it rather than adding a row.
			entries.put("ab:" + af.getNameUri(), addressUri);
			storage.writeConfig(entries);
			Display.getDisplay(midlet).setCurrent(this);
		}
		catch (final Exception e) {
			showError("Error saving address: " + e.getMessage(), this);
		}
	}

	public void commandAction (final Command command, final Displayable cmdable)
	{
		if (cmdable == this)
		{
			try
			{
				if (command == List.SELECT_COMMAND)
				{
					selectedName = getString(requireSelection());
					selectedAddress = (String) entries.get("ab:" + selectedName);
					listener.commandAction (List.SELECT_COMMAND, this);
				}
				else if (command == backCommand)
				{
					selectedName = selectedAddress = null;
					listener.commandAction (backCommand, this);
				}
				else if (command == viewCommand)
				{
					String selectedString = getString(requireSelection());
					String address = (String)entries.get("ab:" + selectedString);
					detailForm = new Form(selectedString);
					detailForm.append("Name   : " + selectedString + "\n");
					detailForm.append("Address: " + address);
					detailForm.addCommand(backCommand);
					detailForm.setCommandListener(this);
					Display.getDisplay(midlet).setCurrent (detailForm);
				}
				else if (command == deleteCommand)
				{
					deleteSelected ();
				}
				else if (command == newCommand)
				{
					showEditor ();
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace ();
				// Errors from any list command show the alert and then return to parent, not to
				// this list.
				showError (""+e, parent);
			}
		}
		else if (cmdable == detailForm)
		{
			if (command == backCommand)
			{
				Display.getDisplay(midlet).setCurrent(this);
			}
		}
		else if (cmdable instanceof AddressForm) {
			AddressForm af = (AddressForm)cmdable;
			if (command == saveCommand) {
				saveEntry(af);
				// reload runs even when the write failed, since put has already changed the table.
				reload();
			} else {
				Display.getDisplay(midlet).setCurrent(this);
			}
		}
	}

	public void reload()
	{
		Enumeration en = entries.keys ();
		int size = size();
		for (int i = 0; i < size; i++) {
			delete(0);
		}
		Vector v = new Vector();
		while (en.hasMoreElements ()) {
			String key = (String)en.nextElement ();
			// Clearing rows touched only the list, so this enumeration over the table is still
			// valid.
			if (key.startsWith ("ab:")) {
				if (filter == null || key.startsWith(filter)) {
					v.addElement(key);
				}
			}
		}

		String[] tmpStrings = new String[v.size()];
		v.copyInto(tmpStrings);
		sort(tmpStrings, 0, tmpStrings.length - 1);
		for (int i = 0; i < tmpStrings.length; i++) {
			// substring(3) strips "ab:", so rows show only the name; lookups add the prefix back.
			append(tmpStrings[i].substring(3), null);
		}
	}

	private int requireSelection () throws AppException
	{
		// A value of -1 means nothing is selected, as with an empty list, and becomes an
		// AppException for the caller's catch.
		int sel = getSelectedIndex ();
		if (sel < 0)
		{
			throw new AppException ("No item selected");
		}
		else
		{
			return sel;
		}
	}

	public void showError(final String str, final Displayable disp)
	{
		Util.log (1, "AddressBookBrowser", "handleError", "str: ", str);
		Alert a = new Alert ("Error", str, null, AlertType.ERROR);
		// The alert stays until dismissed, and then disp is shown.
		a.setTimeout (Alert.FOREVER);
		Display.getDisplay (midlet).setCurrent (a, disp);
	}

	/**
	 * Recursive quicksort of a[lo0..hi0] in compareTo order; an empty array gives hi0 = -1 and
	 * returns at once. For {"ab:c","ab:a","ab:b"} the pivot is "ab:a": lo stops at 0, hi at 1, the
	 * swap gives {"ab:a","ab:c","ab:b"} with lo=1, hi=0, then sort(1,2) swaps the last two.
	 */
	private void sort(String[] a, final int lo0, final int hi0) {
		String pivot;
		int hi = hi0;
		int lo = lo0;
		String tmpString;

		if (lo < hi) {
			pivot = a[(lo + hi) / 2 ];
			while (lo <= hi) {
				while (a[lo ].compareTo (pivot) < 0) {
					lo++;
				}
				while (a[hi ].compareTo (pivot) > 0) {
					hi--;
				}
				if (lo <= hi) {
					tmpString = a[lo ];
					a[lo ] = a[hi ];
					a[hi ] = tmpString;
					lo++;
					hi--;
				}
			}
			sort(a, lo0, hi );
			sort(a, lo, hi0 );
		}
	}
}
