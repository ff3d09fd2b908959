package unnamed;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;

/**
 * Base form for the views; refresh clears all items and calls populate to rebuild them.
 */
public abstract class ScreenBase extends Form implements CommandListener {

    public Controller app;
    public ClientConnection session;

    public ScreenBase(final String title, final Controller app) {
        super(title);
        this.app = app;
        session = app.getSession();
    }

    /**
     * Called before the view is replaced.
     */
    public void deactivate() {
    }


    /**
     * Called when view is about to be shown.
     */
    public abstract void populate();


    /**
     * Clears the screen from previous entries and builds it anew.
     */
    public synchronized void refresh() {
        this.clear();
        populate();
    }

    /**
     * Deletes item 0 size() times, emptying the form.
     */
    public void clear() {
        final int sz = this.size();
        for (int i = 0; i < sz; ++i) {
            delete(0);
        }
    }
}
