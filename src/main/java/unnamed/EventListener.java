package unnamed;

/**
 * Wrapper for asynchronous notifications.
 */
public interface EventListener {
    /**
     * Called upon an notifiable event.
     * @param session - the connection affected
     * @param e - the event
     */
    void onEvent(TypedConnection session, ServiceError e);
}
