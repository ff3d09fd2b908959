package unnamed;

import java.io.IOException;

/**
 * Common interface for registering a user with the registry server.
 */
public interface RequestSender {
    /**
     * Sets the registry's address; it returns nothing and declares no checked exceptions.
     */
    void setServer(String host, String domain, String port,
        boolean secure);

    /**
     * Registers the user and returns the sender id that the registry gives.
     */
    String register(String userId, String password, String firstName,
        String lastName, String email) throws IOException, AppException;
}
