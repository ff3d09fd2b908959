/*
 * Main screen showing nickname, inbox and outbox counts, connection status, traffic, and missing
 * capture features. It sets itself as the session's event listener when built and clears the
 * listener in deactivate. Events change the status text and redraw through refresh. Menu commands
 * open other screens through the controller's setView, and commands this screen does not own go
 * back to the controller.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Main entry screen
 */
public class MainView extends ScreenBase implements EventListener {
    private static final Command newMessageCommand = new Command(Strings
            .lookup("cmd.newmsg"), Command.SCREEN, 1);
    private static final Command receiveCommand = new Command(Strings
            .lookup("cmd.recv"), Command.SCREEN, 2);
    private static final Command prefsCommand = new Command(Strings
            .lookup("cmd.pref"), Command.SCREEN, 4);
    private static final Command aboutCommand = new Command(Strings
            .lookup("cmd.about"), Command.SCREEN, 4);
    private static final Command inviteCommand = new Command(Strings
            .lookup("cmd.invite"), Command.SCREEN, 4);
    private static final Command hideCommand = new Command(Strings
            .lookup("cmd.hide"), Command.SCREEN, 4);
    /**
     * The status reads disconnected until event code 2 arrives.
     */
    private String statusText = Strings.lookup("view.main.disconnected");

    public MainView(Controller app) {
        super(Strings.lookup("view.main.title"), app);
        addCommand(Controller.EXIT_COMMAND);
        addCommand(newMessageCommand);
        addCommand(receiveCommand);
        addCommand(prefsCommand);
        addCommand(aboutCommand);
        addCommand(inviteCommand);
        addCommand(hideCommand);
        app.getSession().setListener(this);
    }

    public void deactivate() {
        app.getSession().setListener(null);
    }

    public void populate() {
        StringBuffer out = new StringBuffer();

        try {
            out.append("Fenlenix:").append(session.getNickname());
            out.append("\n").append("\n");
            out.append(Strings.lookup("view.main.inbox")).append(session
                .getInbox().count()).append("\n");
            out.append(Strings.lookup("view.main.outbox")).append(session
                .getOutbox().count()).append("\n");
            out.append(Strings.lookup("view.main.status"));
            out.append(statusText);
            out.append("\n");
            // Traffic is inbound plus outbound bytes, divided by 1024 with integer division: 1536
            // + 1000 = 2536 shows "2 KB".
            out
                .append(Strings.lookup("view.main.traffic"))
                .append((session.getInboundCount() + session.getOutboundCount()) /
                    1024).append(" KB").append("\n");

            if (!app.isAudioCaptureSupported()) {
                out.append(Strings.lookup("view.main.novoicerec")).append("\n");
            }

            if (!app.isSnapshotSupported()) {
                out.append(Strings.lookup("view.main.novideorec")).append("\n");
            }

            append(out.toString());
        } catch (AppException e) {
            e.printStackTrace();
            Util.log(-2, "MainView", "refresh", e);
        }
    }

    /**
     * Codes 2 and -3 set connection status, 6 announces a message, and -2 or 9 show the event
     * text. These codes all redraw via refresh. Code -4 shows an alert and returns without
     * redrawing.
     */
    public void onEvent(TypedConnection session, ServiceError e) {
        int type = e.getCode();

        if (type == 2) {
            statusText = Strings.lookup("view.main.connected");
        } else if (type == -3) {
            statusText = Strings.lookup("view.main.disconnected");
        } else if (type == 6) {
            statusText = Strings.lookup("view.main.newmsg");
            // Besides the tones, code 6 brings this screen to the front, even when another screen
            // or none is current.
            playTones();
            Display.getDisplay(app.getMidlet()).setCurrent(this);
        } else if ((type == -2) || (type == 9)) {
            statusText = e.toString();
        } else if (type == -4) {
            app.showError(Strings.lookup("midlet.err.version"));
            return;
        }

        refresh();
    }

    private void playTones() {
        try {
            // Plays MIDI notes 60, 62 and 64 in rising order, each for 400 ms at volume 100, the
            // maximum.
            Manager.playTone(60, 400, 100);
            Manager.playTone(62, 400, 100);
            Manager.playTone(64, 400, 100);
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == newMessageCommand) { // new multimedia message
            SendView sv = new SendView(app, this, null);
            app.setView(sv);
        } else if (c == receiveCommand) { // view received messages
            ReceiveView rv = new ReceiveView(app, app.getSession().getInbox());
            app.setView(rv);
        } else if (c == prefsCommand) { // edit preferences
            PreferencesView pv = new PreferencesView(app);
            app.setView(pv);
        } else if (c == aboutCommand) { // view app info
            AboutView av = new AboutView(app);
            app.setView(av);
        } else if (c == inviteCommand) {
            InviteView iv = new InviteView(app);
            app.setView(iv);
        } else if (c == hideCommand) {
            // Passing null makes the controller call setCurrent(null), which MIDP treats as a
            // request to move the application to the background. currentView is left unchanged.
            app.setView(null);
        } else { // must be one of ok/cancel/back
            // For example, EXIT here ends the application, and BACK or CANCEL rebuild the main
            // view.
            app.commandAction(c, d);
        }
    }
}
