package unnamed;

import java.io.IOException;

/**
 * Interface for Wire/Transport implementations.
 */
public interface Transport {
    /**
     * Names of J2ME system properties. Each can be passed to System.getProperty, which returns
     * null for a property the device does not define.
     */
    public static final String[] SYSTEM_PROPERTY_KEYS = {
        "microedition.profiles", "microedition.configuration", "microedition.locale",
        "microedition.platform", "microedition.encoding",
        "microedition.media.version",
        "audio.encodings", "video.snapshot.encodings", "video.encodings",
    };

    /**
	 * Reads new data and dispatches it.
     * @param client Client to dispatch data to.
     */
    void dispatch(ClientConnection client) throws AppException;

    /**
	 * Sets whether the connection is active.
     * @param active Flag specifying whether the connection is activated or deactivated.
     */
    void setActive(boolean active);

    /**
	 * Pauses and resumes the data to be received.
     * @param paused Flag indicating whether the data shall be paused.
     */
    void setPaused(boolean paused) throws AppException, IOException;

    /**
     * Opens and initializes this connection.
     */
    void connect() throws AppException, IOException;

    /**
     * Returns true if this connection is open.
     */
    boolean isOpen();
}
