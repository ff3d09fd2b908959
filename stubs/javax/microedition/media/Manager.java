/*
 * Stand-in (stubs/): the phone's camera, microphone and speaker, which MicroEmulator does not
 * have. It takes the place of MicroEmulator's Manager on the class path. The camera takes blank
 * pictures, the microphone records silence, the speaker reads what it plays and makes no sound.
 * The speaker plays only what the microphone records, AMR and WAV, and reports an error for data
 * that does not start as its type does.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Spacer;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.equals("capture://video")) {
            return new Camera();
        }
        if (locator.startsWith("capture://audio")) {
            return new Microphone(locator);
        }
        throw new MediaException("no device for " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (!type.equals("audio/amr") && !type.equals("audio/x-wav")) {
            throw new MediaException("cannot play " + type);
        }
        return new Speaker(stream, type);
    }

    /**
     * Checks the arguments but sounds no tone, unlike MMAPI's Manager.playTone, which plays it.
     */
    public static void playTone(int note, int duration, int volume) throws MediaException {
        if (note < 0 || note > 127 || duration <= 0) {
            throw new IllegalArgumentException("note " + note + ", duration " + duration);
        }
    }

    /** The value of name in "a=1&name=2", or dflt. */
    static String param(String params, String name, String dflt) {
        if (params != null) {
            for (String pair : params.split("[?&]")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return dflt;
    }

    private abstract static class Device implements Player {
        final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
        int state = UNREALIZED;

        /**
         * These state changes send no events to listeners, whereas an MMAPI Player reports
         * STARTED, STOPPED and CLOSED.
         */
        public void realize() { state = REALIZED; }
        public void prefetch() { state = PREFETCHED; }
        public void start() throws MediaException { state = STARTED; }
        public void stop() { state = PREFETCHED; }
        public void deallocate() { }
        public void close() { state = CLOSED; }
        /**
         * Ignores the requested time and returns 0, whereas MMAPI returns the media time actually
         * set.
         */
        public long setMediaTime(long now) { return 0; }
        public long getMediaTime() { return 0; }
        public int getState() { return state; }
        public long getDuration() { return TIME_UNKNOWN; }
        public String getContentType() { return null; }
        public void setLoopCount(int count) { }
        public void addPlayerListener(PlayerListener l) { listeners.addElement(l); }
        public void removePlayerListener(PlayerListener l) { listeners.removeElement(l); }
        public Control[] getControls() { return new Control[] {(Control) this}; }

        /** The device is its own control, asked for by its short name. */
        public Control getControl(String type) {
            for (Class<?> c : getClass().getInterfaces()) {
                if (c.getName().endsWith(type)) {
                    return (Control) this;
                }
            }
            return null;
        }
    }

    private static class Camera extends Device implements VideoControl {
        /**
         * Returns a blank 160x120 Spacer, whereas MMAPI's GUI mode gives an Item that shows the
         * camera image.
         */
        public Object initDisplayMode(int mode, Object arg) {
            return new Spacer(160, 120);
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            String format = param(imageType, "encoding", "png");
            int width = Integer.parseInt(param(imageType, "width", "160"));
            int height = Integer.parseInt(param(imageType, "height", "120"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (!ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out)) {
                    throw new MediaException("unsupported encoding " + format);
                }
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return out.toByteArray();
        }
    }

    private static class Microphone extends Device implements RecordControl {
        final String encoding;
        final int rate;
        final int bits;
        OutputStream stream;
        long started;
        long recordedMs;

        Microphone(String locator) {
            encoding = param(locator, "encoding", "pcm");
            rate = Integer.parseInt(param(locator, "rate", "8000"));
            bits = Integer.parseInt(param(locator, "bits", "16"));
        }

        public void setRecordStream(OutputStream stream) { this.stream = stream; }
        public void startRecord() { started = System.currentTimeMillis(); }
        public void stopRecord() { recordedMs += System.currentTimeMillis() - started; }

        public String getContentType() {
            return encoding.equals("amr") ? "audio/amr" : "audio/x-wav";
        }

        public void commit() throws IOException {
            if (encoding.equals("amr")) {
                stream.write("#!AMR\n".getBytes("ISO-8859-1"));
                for (long ms = 0; ms < recordedMs; ms += 20) {
                    stream.write(0x7C); // a frame without speech
                }
            } else {
                int size = (int) (recordedMs * rate / 1000) * (bits / 8);
                DataOutputStream out = new DataOutputStream(stream);
                out.writeBytes("RIFF");
                out.writeInt(Integer.reverseBytes(36 + size));
                out.writeBytes("WAVEfmt ");
                out.writeInt(Integer.reverseBytes(16));
                out.writeShort(Short.reverseBytes((short) 1));
                out.writeShort(Short.reverseBytes((short) 1));
                out.writeInt(Integer.reverseBytes(rate));
                out.writeInt(Integer.reverseBytes(rate * bits / 8));
                out.writeShort(Short.reverseBytes((short) (bits / 8)));
                out.writeShort(Short.reverseBytes((short) bits));
                out.writeBytes("data");
                out.writeInt(Integer.reverseBytes(size));
                byte[] silence = new byte[size];
                java.util.Arrays.fill(silence, (byte) (bits == 8 ? 0x80 : 0)); // 8-bit samples are unsigned
                out.write(silence);
            }
            stream.flush();
        }
    }

    private static class Speaker extends Device {
        final InputStream stream;
        final String type;

        Speaker(InputStream stream, String type) {
            this.stream = stream;
            this.type = type;
        }

        public String getContentType() { return type; }

        /** Reads the data on its own thread, then reports the end of media, or an error. */
        public void start() {
            state = STARTED;
            new Thread() {
                public void run() {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    try {
                        for (int b; (b = stream.read()) != -1; ) {
                            data.write(b);
                        }
                    } catch (IOException e) {
                    }
                    String start = new String(data.toByteArray(), 0, Math.min(6, data.size()), java.nio.charset.StandardCharsets.ISO_8859_1);
                    boolean playable = start.startsWith(type.equals("audio/amr") ? "#!AMR\n" : "RIFF");
                    for (PlayerListener l : new Vector<PlayerListener>(listeners)) {
                        l.playerUpdate(Speaker.this, playable ? PlayerListener.END_OF_MEDIA : PlayerListener.ERROR,
                                playable ? (Object) new Long(0) : "not " + type);
                    }
                }
            }.start();
        }
    }
}
