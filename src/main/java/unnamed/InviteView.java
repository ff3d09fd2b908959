/*
 * Screen that asks for a phone number of up to 32 characters; populate adds OK, Cancel and the
 * field, and both commands end by sending BACK_COMMAND to the controller.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public class InviteView extends ScreenBase {
	private TextField inputField;

	public InviteView(final Controller controller) {
		super(Strings.lookup("view.invite.title"), controller);
		this.inputField = new TextField(Strings.lookup("view.invite.textfield"), "", 32,
				TextField.PHONENUMBER);
	}

	public void populate() {
		addCommand(Controller.OK_COMMAND);
		addCommand(Controller.CANCEL_COMMAND);
		append(inputField);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == Controller.CANCEL_COMMAND) {
			app.commandAction(Controller.BACK_COMMAND, displayable);

		} else if (command == Controller.OK_COMMAND) {
			// OK sends the field's text as bytes with type "ss.invite" and an empty recipient
			// vector.
			app.sendMessage(new Vector(), inputField.getString().getBytes(),
					"ss.invite");
			app.commandAction(Controller.BACK_COMMAND, displayable);
		}
	}
}
