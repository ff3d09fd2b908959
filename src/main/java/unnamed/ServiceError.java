/*
 * Holds an error code and a display message, which toString returns; a Throwable becomes code -1
 * with a fixed message.
 */
package unnamed;

public class ServiceError {

    private int code;
    private String message;
    private Throwable cause;

    public ServiceError(final int id) {
        // The code is also prefixed to the message, so new ServiceError(7) gives "[7] Type=7".
        this(id, "Type=" + id);
    }

    public ServiceError(final int id, final String message) {
        this.code = id;
        this.message = "[" + id + "] " + message;
    }

    public ServiceError(final Throwable cause) {
        this.code = -1;
        this.message = "Local exception";
        this.cause = cause;
    }

    /**
     * Returns an integer identifying this object.
     * 
     * @return the identifier
     */
    public int getCode() {
        return code;
    }

    public String toString() {
        return message;
    }

}
