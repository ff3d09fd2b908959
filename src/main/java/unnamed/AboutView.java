/*
 * A screen built on ScreenBase with a Back command: populate appends four newline-terminated
 * lines, the first two labelled through Strings, the others taken from Util as they are, and
 * commandAction hands every command unchanged to the controller.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Shows the version, build number, copyright and vendor.
 */
public class AboutView extends ScreenBase {

    public AboutView(final Controller app) {
        super(Strings.lookup("view.about.title"), app);
        addCommand(Controller.BACK_COMMAND);
    }

    public void populate() {
        append(Strings.lookup("view.about.version") + " " + Util.version + "\n");
        append(Strings.lookup("view.about.build") + " " + Util.buildNumber + "\n");
        append(Util.copyright + "\n");
        append(Util.vendor + "\n");
    }

    public void commandAction(final Command c, final Displayable d) {
        app.commandAction(c, d);
    }
}
