package unnamed;

import java.io.IOException;

/**
 * Common interface for converting request data to some format and sending to a specific destination.
 */
public interface RequestSender {
    /**
     * Fire-and-forget variant: it returns no reply and declares no checked exceptions.
     */
    void sendRequest(String relationId, String requestData, String url,
        boolean useMsgTag);

    String sendRequestForReply(String relationId, String postData, String url,
        String method, String contentType) throws IOException, AppException;
}
