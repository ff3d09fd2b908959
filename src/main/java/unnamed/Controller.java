/*
 * Runs a mobile messaging client: it owns the one client session, decides which screen is shown,
 * and turns device media properties into capture settings. Command events arrive in commandAction.
 * It starts the session through showStartup, sends users without a nickname to registration, and
 * otherwise shows the main view while a background thread connects. Views are swapped through
 * setView, which deactivates the outgoing one first. Capture settings come from the session's
 * stored properties, read as flags or as indexes into the image encoding list built when the
 * session is created.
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
import javax.microedition.midlet.MIDlet;

import fenlenix.client.app.shootsend.ShootSendMIDlet;

public class Controller implements CommandListener {
    /**
     * Labels are looked up once, when the class loads. The numbers are MIDP priorities, so OK and
     * CANCEL (1) rank ahead of BACK (2) and EXIT (3).
     */
    public static final Command BACK_COMMAND = new Command(Strings
            .lookup("cmd.back"), Command.BACK, 2);
    public static final Command EXIT_COMMAND = new Command(Strings
            .lookup("cmd.exit"), Command.EXIT, 3);
    public static final Command OK_COMMAND = new Command(Strings
            .lookup("cmd.ok"), Command.OK, 1);
    public static final Command CANCEL_COMMAND = new Command(Strings
            .lookup("cmd.cancel"), Command.CANCEL, 1);
    private ShootSendMIDlet midlet;
    private ClientConnection session = null;
    private boolean audioCaptureSupported;
    private String snapshotEncodings;
    private String mediaVersion;
    private ScreenBase currentView = null;
    private Display display;
    private String gateway;
    private String transferTarget = null;
    /**
     * Position in this list is the image quality index stored under "x-imgqual". Element 0 is null
     * when only PNG capture is possible.
     */
    private Vector imageEncodings = new Vector();

    public Controller(ShootSendMIDlet midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);

        Hashtable cfg = new Hashtable();
        // Of the loaded configuration only "x-gateway" is read; it becomes the source of every
        // message sent through sendMessage.
        Util.loadConfig(null, cfg);

        // These are Mobile Media API system properties. Audio counts as supported only when the
        // property is exactly "true", and a missing snapshot property later means PNG only.
        audioCaptureSupported = "true".equals(System
                .getProperty("supports.audio.capture"));
        snapshotEncodings = System.getProperty("video.snapshot.encodings");
        mediaVersion = System.getProperty("microedition.media.version");
        gateway = (String) cfg.get("x-gateway");
    }

    private void showStartup() throws AppException, IOException {
        // The session is created only when none exists, and the encoding list is built at that
        // same moment.
        if (session == null) {
            session = new ClientConnection();
            buildImageEncodings();
        }

        // A null nickname means there is no profile yet. The info form offers only OK, and because
        // the session now exists, commandAction routes that OK to registration.
        if (session.getNickname() == null) {
            Form infoForm = new Form(Strings.lookup("view.info.title"));
            infoForm.append(Strings.lookup("view.info.txt"));
            infoForm.addCommand(Controller.OK_COMMAND);
            infoForm.setCommandListener(this);
            display.setCurrent(infoForm);
        } else {
            this.showMainView();
        }
    }

    public void shutdown() {
        if (currentView != null) {
            currentView.deactivate();
        }

        if (session != null) {
            try {
                session.close();
            } catch (Exception e) {
                showError(e.toString());
            }

            // With the reference cleared, the next commandAction takes the startup branch. This
            // happens even when close failed and an alert was shown.
            session = null;
        }
    }

    /**
     * Convenience method to send a message.
     */
    public void sendMessage(Vector recvIds, byte[] data, String contentType) {
        // Builds one acknowledged binary message whose target carries the content type, then joins
        // the recipient ids with commas: "a" and "b" become dest "a,b", and an empty vector gives
        // an empty dest. Send failures are logged and shown as an alert, never thrown to the
        // caller.
        BinaryMessage m = (BinaryMessage) session.createMessage("binary");
        StringBuffer mbuf = new StringBuffer();
        Enumeration it = recvIds.elements();

        m.setData(data);
        m.setAck(true);
        m.setTarget(contentType);
        m.prepare();

        try {
            String sid;

            while (it.hasMoreElements()) {
                sid = (String) it.nextElement();

                if (mbuf.length() > 0) {
                    mbuf.append(',');
                }

                mbuf.append(sid);
            }

            // set intended recipients
            m.setSource(gateway);
            m.setProperty("dest", mbuf.toString());
            session.send(m);
        } catch (Exception e) {
            e.printStackTrace();
            Util.log(-2, "Controller", "send", e);
            showError(Strings.lookup("ctrl.err.send"));
        }
    }

    /**
     * The order of branches matters. EXIT is checked first, so it works on every screen. While a
     * session exists without a nickname, every other command opens registration, so the info
     * form's OK never reaches the OK branch. With no session, any remaining command starts up.
     * BACK and CANCEL return to a fresh main view.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == EXIT_COMMAND) { // exit
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        } else if ((session != null) && (session.getNickname() == null)) { // empty profile
            showRegistration();
        } else if (c == OK_COMMAND) {
            this.showMainView();
        } else if (session == null) {
            try {
                showStartup();
            } catch (Exception e) {
                Util.log(-2, "Controller", "commandAction",
                    "error:" + e);
                showError("startApp failed");
                return;
            }
        } else if ((c == BACK_COMMAND) || (c == CANCEL_COMMAND)) {
            System.gc();
            setView(new MainView(this));
        } else if (c == null) {
            // currentView is cleared before setView, so setView does not call deactivate on the
            // same view a second time.
            currentView.deactivate();
            currentView = null;
            setView(new MainView(this));
        }
    }

    private void showRegistration() {
        // The registration form gets its texts as a table keyed "reg.*". Each entry is filled from
        // the matching "view.nickname.*" string, except the version error, which comes from
        // "midlet.err.version".
        Hashtable locale = new Hashtable();

        locale.put("reg.title", Strings.lookup("view.nickname.title"));
        locale.put("reg.nickname", Strings.lookup("view.nickname.nn"));
        locale.put("reg.pw", Strings.lookup("view.nickname.pw"));
        locale.put("reg.vpw", Strings.lookup("view.nickname.vpw"));
        locale.put("reg.first", Strings.lookup("view.nickname.first"));
        locale.put("reg.last", Strings.lookup("view.nickname.last"));
        locale.put("reg.registering",
            Strings.lookup("view.nickname.registering"));
        locale.put("reg.emptynn", Strings.lookup("view.nickname.emptynn"));
        locale.put("reg.emptypw", Strings.lookup("view.nickname.emptypw"));
        locale.put("reg.pwnover", Strings.lookup("view.nickname.pwnover"));
        locale.put("reg.regfailed", Strings.lookup("view.nickname.regfailed"));
        locale.put("reg.regsucc", Strings.lookup("view.nickname.regsucc"));
        locale.put("reg.error", Strings.lookup("view.nickname.error"));
        locale.put("reg.error.internal",
            Strings.lookup("view.nickname.error.internal"));
        locale.put("reg.error.password.mismatch",
            Strings.lookup("view.nickname.error.password.mismatch"));
        locale.put("reg.error.malformed.password",
            Strings.lookup("view.nickname.error.malformed.password"));
        locale.put("reg.error.malformed.nickname",
            Strings.lookup("view.nickname.error.malformed.nickname"));
        locale.put("reg.error.wrong.version", Strings.lookup(
                "midlet.err.version"));

        // The shared command instances are passed in, because commandAction matches commands by
        // identity, not by label.
        RegistrationForm rf = new RegistrationForm(session, this, midlet,
                EXIT_COMMAND, OK_COMMAND, locale);
        Display.getDisplay(midlet).setCurrent(rf);
    }

    public ClientConnection getSession() {
        return session;
    }

    /**
     * The outgoing view's deactivate is called before the swap. A null view clears the
     * current displayable.
     */
    public void setView(ScreenBase v) {
        if (v != null) {
            if (currentView != null) {
                currentView.deactivate();
            }

            currentView = v;
            // Each view handles its own commands. MainView passes commands it does not own back to
            // this controller.
            currentView.setCommandListener(currentView);
            // The view is refreshed before it is displayed, so it first appears with current
            // content.
            currentView.refresh();
            display.setCurrent(currentView);
        } else {
            display.setCurrent(null);
        }
    }

    public void showError(String msg) {
        // The alert stays until the user dismisses it; MIDP then returns to the displayable
        // captured here.
        Displayable parent = Display.getDisplay(midlet).getCurrent();

        Alert a = new Alert("!!!", msg, null, AlertType.ERROR);
        a.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(a, parent);
        Util.log(-2, "Controller", "Controller", msg);
    }

    public Display getDisplay() {
        return display;
    }

    public boolean isAudioCaptureSupported() {
        return audioCaptureSupported;
    }

    public boolean isSnapshotSupported() {
        return snapshotEncodings != null;
    }

    public MIDlet getMidlet() {
        return midlet;
    }

    public String getTransferTarget() {
        return transferTarget;
    }

    public void setTransferTarget(String gwId) {
        transferTarget = gwId;
    }

    private void showMainView() {
        // Batching is switched on before the connect thread starts. The connect runs off the event
        // thread, so this call returns at once and the main view appears whether or not the
        // connection succeeds; failures are only logged.
        session.setBatching(true);

        new Thread() {
            public void run() {
                try {
                    session.connect(true);
                } catch (Exception e) {
                    Util.log(-2, "Controller", "showMainView", e);
                }
            }
        }.start();
        this.setView(new MainView(this));
    }

    /**
     * Element 0 is null when no JPEG snapshot encoding is reported, which means PNG only;
     * otherwise it is plain "encoding=jpeg". If the property mentions a width, each
     * space-separated sized JPEG token of at most 640 by 640 follows; otherwise two default sizes
     * are appended.
     */
    private void buildImageEncodings() {
        String encoding;

        if ((snapshotEncodings == null) ||
                (snapshotEncodings.indexOf("encoding=jpeg") == -1)) {
            // no snapshot support - only allow png
            imageEncodings.addElement(null);
            return;
        }

        imageEncodings.addElement("encoding=jpeg");

        if (snapshotEncodings.indexOf("width") != -1) {
            int end = 0;
            int start = 0;

            // Example: "encoding=jpeg&width=640&height=480 encoding=jpeg&width=1280&height=960
            // encoding=png" keeps the first token, rejects the second for width 1280, and rejects
            // the third for lacking jpeg. The list becomes plain jpeg followed by 640x480.
            while (end != -1) {
                end = snapshotEncodings.indexOf(" ", start);

                int stop;

                if (end == -1) {
                    stop = snapshotEncodings.length();
                } else {
                    stop = end;
                }

                encoding = snapshotEncodings.substring(start, stop);

                // allow up to max 640x640; a plain jpeg without a size is index 0 already
                if ((encoding.indexOf("jpeg") != -1) && (encoding.indexOf("width") != -1) &&
                        (Integer.parseInt(extractParam(encoding, "width")) <= 640) &&
                        (Integer.parseInt(extractParam(encoding, "height")) <= 640)) {
                    imageEncodings.addElement(encoding);
                }

                // After the last token end is -1, so start resets to 0 and the loop condition
                // stops it.
                start = end + 1;
            }
        } else {
            // no encodings specified - use default sizes (320x240, 640x480)
            imageEncodings.addElement("encoding=jpeg&width=320&height=240");
            imageEncodings.addElement("encoding=jpeg&width=640&height=480");
        }
    }

    /**
     * The codec comes from "x-amr": exactly "0" selects AMR, and any other value or none selects
     * PCM. Quality "1" adds rate 2000 with 8 bits, "2" adds rate 4000 with 16 bits, and anything
     * else adds no rate. For example, x-amr "1" with quality "2" gives
     * "?encoding=pcm&rate=4000&bits=16".
     */
    public String getAudioParams() {
        Object qual = session.getProperties().get("x-audioqual");
        String params;

        if ("0".equals(session.getProperties().get("x-amr"))) {
            params = "?encoding=amr";
        } else {
            params = "?encoding=pcm";
        }

        if ("1".equals(qual)) {
            params += "&rate=2000&bits=8";
        } else if ("2".equals(qual)) {
            params += "&rate=4000&bits=16";
        }

        return params;
    }

    /**
     * The stored quality is a decimal index into imageEncodings, and an absent value means the
     * first entry. The result is null when that entry is the PNG-only placeholder.
     */
    public String getImageParams() {
        Object qual = session.getProperties().get("x-imgqual");

        if (qual == null) {
            return (String) imageEncodings.firstElement();
        }

        return (String) imageEncodings.elementAt(Integer.parseInt((String) qual));
    }

    /**
     * Resets image quality to the first encoding index.
     */
    public void resetImageQuality() {
        // Index 0 exists in every list buildImageEncodings produces. If saving fails, the error is
        // only logged and the in-memory value stays "0".
        session.getProperties().put("x-imgqual", "0");

        try {
            session.saveProperties();
        } catch (AppException e) {
            Util.log(-2, "Controller", "Controller", e);
        }
    }

    public Vector getImageEncodings() {
        return imageEncodings;
    }

    public String getImageFormat() {
        String ipar = getImageParams();

        // A null parameter string (the PNG-only entry) gives "png".
        // "encoding=jpeg&width=320&height=240" gives "jpeg".
        if ((ipar != null) && (ipar.toLowerCase().indexOf("jpeg") != -1)) {
            return "jpeg";
        }

        return "png";
    }

    /**
     * Finds the first place pname occurs anywhere in p and returns the text after the name and one
     * following character, up to the next '&' or the end. For example,
     * ("encoding=jpeg&width=320&height=240", "width") gives "320", and a name that does not occur
     * gives an empty string.
     */
    public static String extractParam(String p, String pname) {
        int start = p.indexOf(pname);

        if (start == -1) {
            return "";
        }

        int end = p.indexOf("&", start);

        if (end == -1) {
            return p.substring(start + (pname.length() + 1));
        }

        return p.substring(start + (pname.length() + 1), end);
    }

    public static ClientConnection sessionOf(Controller instance) {
        return instance.session;
    }
}
