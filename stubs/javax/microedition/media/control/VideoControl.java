/* Stand-in (stubs/): the camera control of the phone's media API, which MicroEmulator does not have; the members the program calls. */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    /** Returns the viewfinder as an lcdui Item. */
    Object initDisplayMode(int mode, Object arg);

    /** Takes a picture, encoded as imageType asks ("encoding=jpeg&width=320&height=240"; null: PNG). */
    byte[] getSnapshot(String imageType) throws MediaException;
}
