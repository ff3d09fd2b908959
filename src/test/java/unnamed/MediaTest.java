/*
 * Runs the photo and voice flows from a new message. Each first cancels the capture view and
 * checks that the send view returns. It then captures for real and checks that the part's size
 * label equals the captured data length. The quality and format settings go straight into the
 * session properties before the views read them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class MediaTest {

    @Test
    public void aPhotoIsTakenWithTheChosenEncodingAndAdded() throws Exception {
        Phone p = Phone.registered("lena", "pw");
        p.session().getProperties().put("x-imgqual", "1"); // encoding=jpeg&width=320&height=240
        p.press("New message");
        p.press("Photo");
        p.until("Camera");
        p.press("Cancel");
        p.until(Strings.lookup("view.send.info"));
        p.press("Photo");
        p.until("Camera");
        // Kept before OK, because OK switches the current screen to the send view.
        CameraView camera = (CameraView) p.current();
        p.press("OK");
        p.until("photo \\(" + camera.getImageData().length + "\\)");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(camera.getImageData()));
        assertEquals(320, image.getWidth());
        assertEquals(240, image.getHeight());
        p.exit();
    }

    @Test
    public void aVoicePartIsRecordedWithTheChosenParametersAndAdded() throws Exception {
        Phone p = Phone.registered("mona", "pw");
        p.session().getProperties().put("x-amr", "0");
        p.press("New message");
        p.press("Voice");
        p.until(Strings.lookup("view.audio.info"));
        p.press("Cancel");
        p.until(Strings.lookup("view.send.info"));
        p.press("Voice");
        p.until(Strings.lookup("view.audio.info"));
        p.press("Record");
        // Gives the emulated capture time to write some audio before Stop.
        Thread.sleep(300);
        p.press("Stop");
        AudioRecordView voice = (AudioRecordView) p.current();
        p.press("OK");
        String screen = p.until("voice \\(" + voice.getDataLength() + "\\)");
        // Once a voice part is added, the send view no longer offers Voice.
        assertFalse(screen.contains("{Voice}"));
        // x-amr "0" chose AMR, so the type is audio/amr and the data starts with the AMR file
        // header.
        assertEquals("audio/amr", voice.getContentType());
        assertEquals("#!AMR\n", new String(voice.getData(), 0, 6));
        p.exit();
    }
}
