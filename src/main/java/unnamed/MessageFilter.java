package unnamed;

import java.io.IOException;

/**
 * A class that is capable to inspect and possibly modify in-flight Messages.
 */
public interface MessageFilter {
    /**
     * Returns the message to continue with; may throw while inspecting.
     */
    Message filter(Message m) throws IOException;
}
