/*
 * Moves through three steps. Record opens a capture player with the Controller's audio parameters
 * and streams the recording into an in-memory buffer. Stop commits it, keeps its content type and
 * swaps Stop for OK. Any other command closes the player and hands the command to the parent
 * listener, which reads the data, length and type from this view. An exception sets the status
 * line to its text, and that status line is what populate shows.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * Records a voice part with the chosen audio parameters; OK and Cancel go on to the view that
 * opened this one.
 */
public class AudioRecordView extends ScreenBase {
    private static final Command recordCommand = new Command(Strings.lookup("cmd.record"),
            Command.SCREEN, 1);
    private static final Command stopCommand = new Command(Strings.lookup("cmd.stop"),
            Command.SCREEN, 1);

    private final CommandListener parent;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private Player player;
    private RecordControl recordControl;
    private String contentType;
    private String status = Strings.lookup("view.audio.info");

    public AudioRecordView(final Controller app, final CommandListener parent) {
        super(Strings.lookup("view.audio.title"), app);
        this.parent = parent;
        addCommand(recordCommand);
        addCommand(Controller.CANCEL_COMMAND);
    }

    public void populate() {
        append(status);
    }

    public int getDataLength() {
        return buffer.size();
    }

    public byte[] getData() {
        return buffer.toByteArray();
    }

    public String getContentType() {
        return contentType;
    }

    public void commandAction(final Command c, final Displayable d) {
        try {
            if (c == recordCommand) {
                // The audio parameters are appended to the locator as they are, so any separator
                // they need must come from the Controller's string.
                player = Manager.createPlayer("capture://audio" + app.getAudioParams());
                player.realize();
                recordControl = (RecordControl) player.getControl("RecordControl");
                // The recording lands in this buffer, which getData and getDataLength expose to
                // the parent after OK.
                recordControl.setRecordStream(buffer);
                recordControl.startRecord();
                player.start();
                removeCommand(recordCommand);
                addCommand(stopCommand);
                status = Strings.lookup("view.audio.recording");
            } else if (c == stopCommand) {
                recordControl.stopRecord();
                // commit ends writing into the buffer, so the size shown in the status line below
                // is the final length.
                recordControl.commit();
                contentType = recordControl.getContentType();
                player.close();
                removeCommand(stopCommand);
                addCommand(Controller.OK_COMMAND);
                status = Strings.lookup("view.audio.recorded") + " (" + buffer.size() + ")";
            } else {
                // player is still null when Cancel comes before any Record.
                if (player != null) {
                    player.close();
                }
                // Returns without refresh, since the parent now decides which screen is shown.
                parent.commandAction(c, this);
                return;
            }
        } catch (Exception e) {
            Util.log(-2, "AudioRecordView", "commandAction", e);
            status = e.toString();
        }
        refresh();
    }
}
