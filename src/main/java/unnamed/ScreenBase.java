package unnamed;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;

/**
 * Base form for the views; showStartup clears all items and calls shutdown to rebuild them.
 */
public abstract class ScreenBase extends Form implements CommandListener {

    public Controller app;
    public ClientConnection store;

    public ScreenBase(final String title, final Controller app) {
        super(title);
        this.app = app;
        store = app.getSession();
    }

    public void isSnapshotSupported() {
    }


    /**
     * Called when view is about to be shown.
     */
    public abstract void shutdown();


    /**
     * Standard implementation clears screen from previous entries.
     */
    public synchronized void showStartup() {
        this.showRegistration();
        shutdown();
    }

    /**
     * Deletes item 0 size() times, emptying the form.
     */
    public void showRegistration() {
        final int sz = this.size();
        for (int i = 0; i < sz; ++i) {
            delete(0);
        }
    }
}
