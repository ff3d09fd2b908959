/*
 * Maps three exclusive choice groups onto session properties. The constructor fills the image
 * choices from the Controller's encodings, and populate selects the stored values. OK writes the
 * selected indexes back, saves the properties and leaves as Back. If saving fails, the error is
 * shown and this view is not left. Any other command goes straight to the Controller without
 * writing anything.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Edits the image quality (x-imgqual, an index into the Controller's image encodings), the audio
 * quality (x-audioqual) and the audio format (x-amr, "0" for AMR).
 */
public class PreferencesView extends ScreenBase {
    private final ChoiceGroup imageChoice = new ChoiceGroup(Strings.lookup("view.pref.image"), Choice.EXCLUSIVE);
    private final ChoiceGroup audioChoice = new ChoiceGroup(Strings.lookup("view.pref.audio"), Choice.EXCLUSIVE);
    private final ChoiceGroup formatChoice = new ChoiceGroup(Strings.lookup("view.pref.format"), Choice.EXCLUSIVE);

    public PreferencesView(final Controller app) {
        super(Strings.lookup("view.pref.title"), app);
        final Enumeration en = app.getImageEncodings().elements();
        while (en.hasMoreElements()) {
            // A null encoding means no JPEG snapshot, PNG only.
            final String enc = (String) en.nextElement();
            // For the encoding encoding=jpeg&width=320&height=240 the label becomes JPEG 320x240.
            // When extractParam gives an empty width, the label is plain JPEG.
            final String width = enc == null ? "" : Controller.extractParam(enc, "width");
            imageChoice.append(enc == null ? "PNG" : width.length() == 0 ? "JPEG"
                    : "JPEG " + width + "x" + Controller.extractParam(enc, "height"), null);
        }
        audioChoice.append(Strings.lookup("view.pref.audio.default"), null);
        audioChoice.append(Strings.lookup("view.pref.audio.low"), null);
        audioChoice.append(Strings.lookup("view.pref.audio.high"), null);
        formatChoice.append("AMR", null);
        formatChoice.append("PCM", null);
        addCommand(Controller.OK_COMMAND);
        addCommand(Controller.CANCEL_COMMAND);
    }

    public void populate() {
        final Hashtable p = session.getProperties();
        final Object img = p.get("x-imgqual");
        final Object audio = p.get("x-audioqual");
        // A missing x-imgqual selects the first entry. Otherwise the stored value is the index
        // that OK wrote, so "1" selects the second entry.
        imageChoice.setSelectedIndex(img == null ? 0 : Integer.parseInt((String) img), true);
        // Any audio quality other than "1" or "2", missing included, selects the default entry at
        // index 0.
        audioChoice.setSelectedIndex("1".equals(audio) ? 1 : "2".equals(audio) ? 2 : 0, true);
        // Only "0" selects AMR, so a missing x-amr shows PCM selected.
        formatChoice.setSelectedIndex("0".equals(p.get("x-amr")) ? 0 : 1, true);
        append(imageChoice);
        append(audioChoice);
        append(formatChoice);
    }

    public void commandAction(final Command c, final Displayable d) {
        if (c == Controller.OK_COMMAND) {
            final Hashtable p = session.getProperties();
            // Indexes are stored as decimal strings, the form populate parses back.
            p.put("x-imgqual", "" + imageChoice.getSelectedIndex());
            p.put("x-audioqual", "" + audioChoice.getSelectedIndex());
            p.put("x-amr", formatChoice.getSelectedIndex() == 0 ? "0" : "1");
            try {
                // The values are already in the session's table at this point, so after a failed
                // save they stay there even though this view stays open.
                session.saveProperties();
            } catch (AppException e) {
                Util.log(-2, "PreferencesView", "save", e);
                app.showError(e.getMessage());
                return;
            }
            // Success is passed on as Back, which leaves this view.
            app.commandAction(Controller.BACK_COMMAND, d);
        } else {
            app.commandAction(c, d);
        }
    }
}
