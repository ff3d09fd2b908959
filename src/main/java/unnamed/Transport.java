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
	 * Takes the settings, the inbox and the outbox of the client.
     * @param client Client to exchange messages for.
     */
    void init(ClientConnection client) throws AppException;

    /**
	 * Sets whether the connection is secure (https or ssl).
     * @param secure Flag specifying whether the connection is secure.
     */
    void setSecure(boolean secure);

    /**
	 * Starts exchanging messages with the server.
     * @param background Flag indicating whether a worker keeps polling, rather than one exchange.
     */
    void start(boolean background) throws AppException, IOException;

    /**
     * Stops the worker and waits for it to end.
     */
    void stop() throws AppException, IOException;

    /**
     * Returns true once an exchange has succeeded.
     */
    boolean isOpen();
}
