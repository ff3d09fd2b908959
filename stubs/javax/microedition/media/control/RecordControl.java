/* Stand-in (stubs/): the recording control of the phone's media API, which MicroEmulator does not have; the members the program calls. */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    /** Writes what was recorded to the record stream. */
    void commit() throws IOException;

    String getContentType();
}
