/*
 * Checks that preference choices survive OK, are left unchanged by Cancel, and after a restart of
 * the same user show as selected and reach the controller's image and audio parameter strings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class PreferencesTest {

    @Test
    public void choicesAreSavedAndReadBackThroughTheController() throws Exception {
        Phone p = Phone.registered("pia", "pw");
        p.press("Preferences");
        p.until("\\[\\*JPEG\\] \\[JPEG 320x240\\] \\[JPEG 640x480\\]");
        p.pick(0, 2);
        p.pick(1, 1);
        p.pick(2, 0);
        p.press("OK");
        p.press("Preferences");
        p.until("Image quality");
        // The encoding is changed to the second entry and then cancelled, so the restart must
        // still show the third, JPEG 640x480.
        p.pick(0, 1);
        p.press("Cancel");
        p.until("MainView");
        p.exit();
        p = new Phone("pia");
        p.press("Preferences");
        p.until("\\[\\*JPEG 640x480\\].*\n.*\\[\\*Low\\].*\n.*\\[\\*AMR\\]");
        assertEquals("encoding=jpeg&width=640&height=480", p.midlet.controller.getImageParams());
        assertEquals("?encoding=amr&rate=2000&bits=8", p.midlet.controller.getAudioParams());
        p.exit();
    }
}
