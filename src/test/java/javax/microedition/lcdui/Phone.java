package javax.microedition.lcdui;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

import fenlenix.client.app.shootsend.ShootSendMIDlet;
import relay.RelayServer;
import unnamed.ClientConnection;
import unnamed.Controller;

/**
 * Test helper: the relay stand-in and the headless emulator, shared by all tests, and a phone that
 * a user drives by soft-key labels, with an RMS of its own. It lives in lcdui's package to reach a
 * screen's commands and listener.
 */
public class Phone {
    private static RelayServer relay;
    private static final Map<String, RecordStoreManager> stores = new HashMap<String, RecordStoreManager>();

    public final ShootSendMIDlet midlet;

    public static synchronized void restartRelay() throws Exception {
        if (relay != null) {
            relay.stop();
        }
        relay = new RelayServer();
        relay.start(8080, 12012);
    }

    /** Stops the relay, which keeps its users for the next start. */
    public static synchronized void stopRelay() throws Exception {
        relay.stop();
    }

    public static synchronized void startRelay() throws Exception {
        relay.start(8080, 12012);
    }

    /** Sets up the relay and the emulator once, and the user's RMS for what opens next. */
    public static synchronized void useRms(String user) throws Exception {
        if (relay == null) {
            System.setProperty("microedition.locale", "en-US");
            System.setProperty("video.snapshot.encodings", "encoding=jpeg&width=320&height=240 encoding=jpeg&width=640&height=480");
            System.setProperty("supports.audio.capture", "true");
            restartRelay();
            Headless.main(new String[] {"--appclassloader", "system"});
        }
        if (!stores.containsKey(user)) {
            stores.put(user, new MemoryRecordStoreManager());
        }
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores.get(user));
    }

    /**
     * Starts the MIDlet as the phone does, on the user's RMS; settings lines are added to
     * fenlenix.conf for the start.
     */
    public Phone(String user, String... settings) throws Exception {
        useRms(user);
        final ShootSendMIDlet[] created = new ShootSendMIDlet[1];
        Thread own = new Thread() { // a thread without a MIDlet context, so the MIDlet gets its own
            public void run() {
                created[0] = new ShootSendMIDlet();
            }
        };
        own.start();
        own.join();
        midlet = created[0];
        File conf = new File(Phone.class.getResource("/").toURI().getPath(), "fenlenix.conf");
        StringBuffer lines = new StringBuffer(new String(Files.readAllBytes(Paths.get("src/main/resources/fenlenix.conf"))));
        for (String s : settings) {
            lines.append(s).append('\n');
        }
        Files.write(conf.toPath(), lines.toString().getBytes());
        try {
            midlet.startApp();
        } finally {
            conf.delete();
        }
    }

    /** A registered user at the main view, connected. */
    public static Phone registered(String user, String password, String... settings) throws Exception {
        Phone p = new Phone(user, settings);
        if (p.until("Welcome|Messages").contains("Welcome")) {
            p.press("OK");
            p.register(user, password, password);
        }
        p.until("Status: connected");
        return p;
    }

    /** Fills in the registration form and submits it. */
    public void register(String nickname, String password, String repeat) {
        until("Nickname");
        set(0, nickname);
        set(1, password);
        set(2, repeat);
        press("OK");
    }

    /**
     * Submits the filled registration form; the relay answers once the progress form shows, as
     * over a phone's network (the emulator shows a screen set from another thread first).
     */
    public void registerAtRelay(String nickname, String password) {
        synchronized (relay) {
            register(nickname, password, password);
            until("Registering");
        }
    }

    /** Waits for the screen with the relay held, so that no answer of the relay overtakes it. */
    public void untilHoldingRelay(String regex) {
        synchronized (relay) {
            until(regex);
        }
    }

    /** The phone ends the MIDlet, as on Exit. */
    public void exit() {
        midlet.destroyApp(true);
    }

    public ClientConnection session() {
        return Controller.sessionOf(midlet.controller);
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses the soft key with the label once the screen offers it. */
    public void press(String label) {
        until(label.equals("SELECT") ? "." : "\\{" + java.util.regex.Pattern.quote(label) + "\\}");
        Displayable d = current();
        Command c = label.equals("SELECT") ? List.SELECT_COMMAND : null;
        Vector v = d.getCommands();
        for (int i = 0; c == null && i < v.size(); i++) {
            if (((Command) v.elementAt(i)).getLabel().equals(label)) {
                c = (Command) v.elementAt(i);
            }
        }
        d.getCommandListener().commandAction(c, d);
    }

    public void set(int item, String text) {
        ((TextField) ((Form) current()).get(item)).setString(text);
    }

    public void text(String text) {
        until("text:");
        ((TextBox) current()).setString(text);
    }

    /** Picks choice n of item (-1: the List itself). */
    public void pick(int item, int n) {
        ((Choice) (item < 0 ? current() : ((Form) current()).get(item))).setSelectedIndex(n, true);
    }

    /** Waits for the screen to match the regular expression; returns the screen. */
    public String until(String regex) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            try {
                String s = screen();
                if (java.util.regex.Pattern.compile(regex).matcher(s).find()) {
                    return s;
                }
            } catch (IndexOutOfBoundsException e) { // the form was refreshed while it was read
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        fail("no " + regex + " on " + screen());
        return null;
    }

    /** The current screen as text: class, title, items, commands. */
    public String screen() {
        Displayable d = current();
        if (d == null) {
            return "";
        }
        StringBuffer b = new StringBuffer(d.getClass().getName() + " " + d.getTitle() + "\n");
        if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item it = ((Form) d).get(i);
                b.append(it.getLabel()).append(' ');
                if (it instanceof StringItem) {
                    b.append(((StringItem) it).getText());
                } else if (it instanceof TextField) {
                    b.append(((TextField) it).getString());
                } else if (it instanceof ImageItem) {
                    b.append(((ImageItem) it).getImage().getWidth() + "x" + ((ImageItem) it).getImage().getHeight());
                } else if (it instanceof ChoiceGroup) {
                    ChoiceGroup g = (ChoiceGroup) it;
                    for (int j = 0; j < g.size(); j++) {
                        b.append(g.isSelected(j) ? "[*" : "[").append(g.getString(j)).append("] ");
                    }
                }
                b.append('\n');
            }
        } else if (d instanceof List) {
            for (int j = 0; j < ((List) d).size(); j++) {
                b.append(((List) d).getString(j)).append('\n');
            }
        } else if (d instanceof Alert) {
            b.append("alert: ").append(((Alert) d).getString()).append('\n');
        } else if (d instanceof TextBox) {
            b.append("text: ").append(((TextBox) d).getString()).append('\n');
        }
        Vector v = d.getCommands();
        for (int i = 0; i < v.size(); i++) {
            b.append('{').append(((Command) v.elementAt(i)).getLabel()).append('}');
        }
        return b.toString();
    }
}
