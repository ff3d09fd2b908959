package unnamed;

/**
 * Top-level message storage abstraction.
 */
public class Mailbox {
    public MessageQueue store;
    private boolean open = false;
    public ClientConnection session;

    public Mailbox(MessageQueue s, ClientConnection session) {
        this.store = s;
        this.session = session;
    }

    public synchronized void deleteMessage(String name, Object id)
            throws AppException {
        store.delete(name, id);
    }

    /**
     * A mailbox opens only once; a second call throws until close resets the flag.
     */
    public synchronized void open(boolean reset) throws AppException {
        if (open) {
            throw new AppException("already open");
        }

        store.open(reset);
        open = true;
    }

    public synchronized void close() throws AppException {
        checkOpen();
        store.close();
        open = false;
    }

    public synchronized void addMessage(Message m) throws AppException {
        store.add(m);
        store.notifyWaiters();
    }

    public Message getMessage(int timeout) throws AppException {
        return getMessage(timeout, 0);
    }

    /**
     * Waits at most timeout milliseconds for the message at index. The store reference is taken
     * under the lock, but the wait runs outside it, so a blocked reader does not hold this monitor
     * against addMessage or close. Throws if the mailbox is not open.
     */
    public Message getMessage(int timeout, int index) throws AppException {
        MessageQueue ms;

        synchronized (this) {
            checkOpen();
            ms = store;
        }

        return ms.waitFor(timeout, index);
    }

    public MessageQueue getStore() {
        return store;
    }

    public synchronized int count() throws AppException {
        checkOpen();
        return store.size();
    }

    private void checkOpen() throws AppException {
        if (!open) {
            throw new AppException("not open");
        }
    }
}
