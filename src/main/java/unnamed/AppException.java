package unnamed;

/**
 * Checked exception of the application layer, carrying a message.
 */
public class AppException extends Exception {

    public AppException(String message) {
        super(message);
    }
}
