package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Shows the camera's viewfinder; OK takes a snapshot with the chosen image encoding. Either
 * command closes the camera and goes on to the view that opened this one.
 */
public class CameraView extends Form implements CommandListener {
    private final Controller app;
    private final CommandListener parent;
    private Player player;
    private VideoControl videoControl;
    private byte[] imageData;

    public CameraView(final Controller app, final CommandListener parent) {
        super(Strings.lookup("view.camera.title"));
        this.app = app;
        this.parent = parent;
        addCommand(Controller.OK_COMMAND);
        addCommand(Controller.CANCEL_COMMAND);
        try {
            player = Manager.createPlayer("capture://video");
            player.realize();
            videoControl = (VideoControl) player.getControl("VideoControl");
            append((Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
            player.start();
        } catch (Exception e) {
            Util.log(-2, "CameraView", "CameraView", e);
            append(Strings.lookup("view.camera.err"));
        }
    }

    public byte[] getImageData() {
        return imageData;
    }

    /**
     * A snapshot that fails resets the stored image quality and is handed on as Cancel.
     */
    public void commandAction(Command c, final Displayable d) {
        if (c == Controller.OK_COMMAND) {
            try {
                imageData = videoControl.getSnapshot(app.getImageParams());
            } catch (Exception e) {
                Util.log(-2, "CameraView", "snapshot", e);
                app.resetImageQuality();
                c = Controller.CANCEL_COMMAND;
            }
        }
        if (player != null) {
            player.close();
        }
        parent.commandAction(c, this);
    }
}
