/*
 * Builds a message of several parts in one in-memory byte stream and sends it. Each add command
 * opens a camera, text or audio screen whose commands also come back to commandAction, which
 * appends one tagged part and a description. A part is a tag byte (0x01 image, 0x03 text, 0x04
 * audio); image and audio add a writeUTF content type, an int length and the bytes, while text
 * adds only writeUTF of the string. Done ends the stream with 0x7f and sends it as "ss.msg",
 * asking RecipientView for addresses first when none were given.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class SendView extends ScreenBase {
	private ScreenBase parentView;

	/**
	 * Shared by every instance; the priorities order the menu as camera, text, voice, done.
	 */
	private static final Command addCameraCommand = new Command(Strings.lookup("cmd.addcamera"),
			Command.SCREEN, 1);
	private static final Command addTextCommand = new Command(Strings.lookup("cmd.addtext"),
			Command.SCREEN, 2);
	private static final Command addVoiceCommand = new Command(Strings.lookup("cmd.addvoice"),
			Command.SCREEN, 3);

	private static final Command doneCommand = new Command(Strings.lookup("cmd.done"),
			Command.SCREEN, 4);

	private Display display;
	private DataOutputStream out;
	private ByteArrayOutputStream buffer;
	/**
	 * One entry per added part, in the order added. It drives the text built in populate().
	 */
	private final Vector partDescriptions = new Vector();
	/**
	 * Null means no recipients yet, so done asks for them through RecipientView; non-null also
	 * picks the reply title.
	 */
	private Vector recipients = null;

	public SendView(Controller controller, ScreenBase parentView, Vector recipients) {
		super(recipients == null ? Strings.lookup("view.send.title") : Strings.lookup("view.reply.title"), controller);
		this.display = controller.getDisplay();
		this.parentView = parentView;
		this.recipients = recipients;

		// Camera and voice are offered only when the controller reports the capability; text is
		// always offered.
		if (controller.isSnapshotSupported()) {
			addCommand(addCameraCommand);
		}
		if (controller.isAudioCaptureSupported()) {
			addCommand(addVoiceCommand);
		}
		addCommand(addTextCommand);

		addCommand(Controller.CANCEL_COMMAND);
	}

	public void populate() {
		if (partDescriptions.size() == 0) {
			append(Strings.lookup("view.send.info"));
			// Done is removed while no part exists, so an empty message cannot be finished with
			// it.
			removeCommand(doneCommand);
		} else {
			Enumeration en = partDescriptions.elements();
			append(Strings.lookup("view.send.parts") + "\n");
			while (en.hasMoreElements()) {
				append(en.nextElement() + "\n");
			}
			addCommand(doneCommand);
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		try {
			// Only the cancel of this screen leaves the view; cancel on the text box falls to the
			// TextBox branch and just returns here.
			if (command == Controller.CANCEL_COMMAND && displayable instanceof SendView) {
				app.commandAction(Controller.BACK_COMMAND, displayable);

			} else if (displayable == this) {
				// The stream is made on the first command from this screen, before any part screen
				// can be opened, so the part branches can write to out.
				if (out == null) {
					buffer = new ByteArrayOutputStream(1024);
					out = new DataOutputStream(buffer);
				}

				if (command == addCameraCommand) {
					CameraView cameraView = new CameraView(app, this);
					cameraView.setCommandListener(cameraView);
					display.setCurrent(cameraView);
				} else if (command == addTextCommand) {
					String label = Strings.lookup("view.send.addtext");
					TextBox t = new TextBox(label, "", 256, TextField.ANY);
					t.addCommand(Controller.OK_COMMAND);
					t.addCommand(Controller.CANCEL_COMMAND);
					t.setCommandListener(this);
					display.setCurrent(t);
				} else if (command == addVoiceCommand) {
					AudioRecordView audioRecordView = new AudioRecordView(app, this);
					app.setView(audioRecordView);
				} else if (command == doneCommand) {
					if (recipients != null) {
						// Mark the end of the parts by writing a 0x7f.
						out.write(0x7f);
						out.close();
						app.sendMessage(recipients, buffer.toByteArray(), "ss.msg");
						app.commandAction(Controller.BACK_COMMAND, displayable);
					} else {
						RecipientView recipientView = new RecipientView(app, this);
						app.setView(recipientView);
					}
				}

			} else if (displayable instanceof CameraView) {
				if (command == Controller.OK_COMMAND) {
					CameraView cameraView = (CameraView)displayable;
					int imageLen = cameraView.getImageData().length;
					out.write(0x01); // Snapshot type.
					out.writeUTF("image/" + app.getImageFormat());
					out.writeInt(imageLen);
					out.write(cameraView.getImageData(), 0, cameraView.getImageData().length);
					partDescriptions.addElement(Strings.lookup("view.send.partscamera")
							+ " (" + imageLen + ")");
					refresh();
				}
				display.setCurrent(this);
			} else if (displayable instanceof TextBox) {
				if (command == Controller.OK_COMMAND) {
					TextBox textBox = (TextBox)displayable;
					// The description size is the bytes this part added: for "hi" that is 1 tag
					// byte plus 2 length bytes plus 2 characters, 5.
					int old = buffer.size();
					out.write(0x03);
					out.writeUTF(textBox.getString());
					partDescriptions.addElement(Strings.lookup("view.send.partstxt")
							+ " (" + (buffer.size() - old) + ")");
					refresh();
				}
				display.setCurrent(this);
			} else if (displayable instanceof AudioRecordView) {
				if (command == Controller.OK_COMMAND) {
					AudioRecordView audioRecordView = (AudioRecordView)displayable;
					int audioLen = audioRecordView.getDataLength();
					out.write(0x04); // Audio type.
					out.writeUTF(audioRecordView.getContentType());
					out.writeInt(audioLen);
					// Only getDataLength bytes are copied, matching the written length even if the
					// array from getData is longer.
					out.write(audioRecordView.getData(), 0, audioLen);
					partDescriptions.addElement(Strings.lookup("view.send.partsaudio")
							+ " (" + audioLen + ")");
					// Voice is removed after one recording, so this screen takes at most one audio
					// part.
					removeCommand(addVoiceCommand);
					refresh();
				}
				display.setCurrent(this);
			} else if (displayable instanceof RecipientView) {
				Vector addresses = ((RecipientView) displayable).getAddresses();
				// With no addresses nothing is sent, but the view still goes back.
				if (addresses.size() > 0) {
					// Mark the end of the parts by writing a 0x7f.
					out.write(0x7f);
					out.close();
					app.sendMessage(addresses, buffer.toByteArray(), "ss.msg");
				}
				app.commandAction(Controller.BACK_COMMAND, displayable);
			}
		} catch (IOException e) {
			// Only IOException is caught here and logged; other exceptions propagate to the
			// caller.
			Util.log(-2, "SendView", "commandAction", e);
		}
	}

}
