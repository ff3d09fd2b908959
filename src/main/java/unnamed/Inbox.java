/*
 * Stores received messages, dropping one whose name equals the last stored name. Otherwise it
 * stores the message, tells the session's server handler, and dispatches event code 6, which the
 * main screen shows as a new message. open reloads the last name from the store, so the check also
 * holds after reopening.
 */
package unnamed;

/**
 * Message Inbox abstraction.
 */
public class Inbox extends Mailbox {
    private String lastMessageId;

    public Inbox(MessageQueue s, ClientConnection session) {
        super(s, session);
    }

    public void addMessage(Message m) throws AppException {
        if ((lastMessageId != null) &&
                m.getName().equals(lastMessageId)) {
            Util.log(-2, "Inbox", "put",
                "discarding duplicate message. ID=" + lastMessageId);
        } else {
            super.addMessage(m);
            lastMessageId = m.getName();

            // notify listeners (if any)
            MessageListener me;

            if ((session != null) && ((me = session.getServerHandler()) != null)) {
                me.onChange(session);
            }

            if (session != null) {
                session.dispatch(new ServiceError(6));
            }
        }
    }

    public void open(boolean reset) throws AppException {
        super.open(reset);
        lastMessageId = this.getStore().readKey();
    }
}
