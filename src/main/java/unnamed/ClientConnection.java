/*
 * Client-side connection that holds the configuration properties, an outbox, an optional inbox
 * backed by message-queue storage, and a transport created by class name. The constructor runs
 * init, which layers the defaults, loaded config, supplied map and stored config, then registers
 * with the registry when a nickname exists but no sender. connect builds and initializes the
 * transport on first use and then starts it. send encodes application messages into wire Messages
 * and queues them in the outbox for the transport to deliver. The transport reports back through
 * dispatch and the byte tallies, and dispatch forwards events to the single listener. close
 * disconnects and closes the boxes, after which checkOpen makes most calls fail.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class ClientConnection implements TypedConnection
{
    private EventListener listener;
    private MessageListener serverHandler = null; //app mode message listener
    /**
     * A null value marks client mode, which isClient reports. send uses it as the default source,
     * setServerHandler is refused while it is set, and close closes the inbox only when it is
     * null.
     */
    public String destination = null;
    private final Hashtable properties = new Hashtable();
    private Inbox inbox; //receives inbound messages
    private MessageQueue inboxStorage; //stores inbound messages
    private Mailbox outbox;
    private MessageQueue storage;
    private Transport transport;
    private boolean closed = false;
    /**
     * True only while a background transport run is active: set by connect(true) and cleared by
     * disconnect.
     */
    private boolean synching = false;
    private MessageFilter[] filters;
    /**
     * Sequence number passed to generateName for the next outgoing message; openStorage seeds it
     * with the stored key's number plus one.
     */
    private int messageCount = 0;
    private boolean ready = true;
    private boolean persistent;
    private int inboundCount = 0;
    private int outboundCount = 0;
    /**
     * Set from init's flag; only in this mode does openStorage create the inbox. The public
     * constructor passes true.
     */
    private boolean serverMode;
    private boolean batching = false;

    /**
     * A shared code 4 event, dispatched by every send.
     */
    private final ServiceError outboxHasMessagesEvent =
        new ServiceError(4, "Outbox has messages");
    private boolean started = false;


    public ClientConnection()
        throws AppException, IOException
    {
        // Uses an empty supplied map, so the configuration comes only from defaults, loaded config
        // and storage.
        init(new Hashtable(), true);
    }


    /**
     * Only "text" and "binary" are accepted; any other type throws IllegalArgumentException. The
     * new message is bound to this connection.
     */
    public Labeled createMessage(String type)
    {
        AppMessage m;
        if (type.equals("text"))
        {
            m = new TextPart();
        }
        else if (type.equals("binary"))
        {
            m = new BinaryMessage();
        }
        else
        {
            throw new IllegalArgumentException(
                "Unsupported: " + type
            );
        }

        m.setConnection(this);
        return m;
    }


    /**
     * Calling connect while a background run is active returns quietly for a background request
     * and throws for a foreground one. The first call requires v-nickname, then creates and
     * initializes the transport. synching records whether the run continues in the background, so
     * a foreground exchange leaves it false.
     */
    public void connect(boolean background)
        throws IOException, AppException
    {
        checkOpen();
        synchronized (this)
        {
            if (synching)
            {
                if (background)
                {
                    return;
                }
                throw new AppException("connection already synching");
            }
        }

        if (!started)
        {
            if (properties.get("v-nickname") == null)
            {
                throw new AppException("nickname not set");
            }

            openTransport(true);
            transport.init(this);
            started = true;
        }
        transport.start(background);
        synching = background;
    }


    public synchronized void disconnect()
        throws IOException, AppException
    {
        checkOpen();
        // Only a background run is stopped here; a foreground exchange has already finished when
        // connect returns.
        if (!synching)
        {
            return;
        }
        synching = false;

        transport.stop();
    }


    public Mailbox getOutbox()
    {
        return outbox;
    }


    public Inbox getInbox()
    {
        return inbox;
    }


    public synchronized void send(Labeled m)
        throws IOException, InterruptedIOException
    {
        checkOpen();
        // A message without a source takes the connection's destination, and an IOException is
        // thrown when neither is set.
        if (((AppMessage) m).getSource() == null)
        {
            if (destination == null)
            {
                throw new IOException("destination not set");
            }
            ((AppMessage) m).setSource(destination);
        }
        if (batching)
        {
            ((AppMessage) m).setBatched(true);
        }

        try
        {
            Message subj = MessageConverter.encode((AppMessage) m);
            // The post-increment gives each message a distinct sequence number within this
            // connection.
            subj.generateName(true, ((AppMessage) m).isPersistent(), messageCount++);

            if (filters != null && filters[0] != null)
            {
                // Only the first filter is applied, and only when the array and its first slot are
                // non-null.
                subj = filters[0].filter(subj);
            }

            // The event is dispatched before the message is queued. AppException from encoding,
            // filtering or queuing reaches the caller as IOException.
            dispatch(outboxHasMessagesEvent);
            outbox.addMessage(subj);
        }
        catch (AppException ee)
        {
            throw new IOException(ee.getMessage());
        }
    }


    public void setServerHandler(MessageListener handler)
        throws IOException
    {
        if (destination != null)
        {
            throw new IOException("Not allowed on " + "client mode connections");
        }
        serverHandler = handler;
    }


    public MessageListener getServerHandler()
    {
        return serverHandler;
    }


    /**
     * Repeat calls return at once. closed is set only after disconnect and the box closes succeed,
     * so a failed close can be retried.
     */
    public synchronized void close()
        throws IOException
    {
        if (closed)
        {
            return;
        }
        try
        {
            disconnect();

            outbox.close();
            if (destination == null)
            {
                inbox.close();
            }
        }
        catch (AppException ee)
        {
            throw new IOException(
                "Cannot close " +
                "connection: " + ee.getMessage());
        }
        closed = true;
    }


    public String getSenderName()
    {
        return (String) properties.get("v-sender");
    }


    /**
     * Baseline values; init overrides them with loaded config, the supplied map and stored config,
     * in that order.
     */
    private void setDefaults()
    {
        properties.put("v-transport", "http");
        properties.put("v-sec", "false");
        properties.put("v-dbdriver", "persistent");
        properties.put("v-domain", ".relay.example");
        properties.put("v-registry", "registry");

        properties.put("v-resetdb", "false");
    }


    private void init(Hashtable hashTable, boolean isInitiator)
        throws AppException, IOException
    {
        Hashtable conf = new Hashtable();

        serverMode = isInitiator;
        setDefaults();

        //load the default config first so the supplied values can override it
        Util.loadConfig(null, properties);
        // Supplied values override the loaded config because they are copied after it.
        copyProperties(hashTable);

        if ((properties.get("v-appid") == null) ||
                "".equals(properties.get("v-appid")))
        {
            // v-appid must be present and non-empty before storage opens, because the database
            // name defaults to it.
            throw new AppException("not set: v-appid");
        }

        openStorage();

        storage.readConfig(conf);

        // v-appversion is dropped from the stored config so a stale stored value cannot replace
        // the one from the config or the supplied map.
        conf.remove("v-appversion");
        copyProperties(conf);

        // Registration runs only for a nickname with no sender yet. With v-org "org" and nickname
        // "user", the registered id becomes "org:user".
        if ((properties.get("v-nickname") != null)
                && (properties.get("v-sender") == null))
        {
            String userId = (String) properties.get("v-nickname");
            String orgId = (String) properties.get("v-org");
            if (orgId != null)
            {
                userId = orgId + ':' + userId;
            }

            registerRemote(
                userId,
                (String) properties.get("v-password"),
                (String) properties.get("first"),
                (String) properties.get("last"),
                (String) properties.get("email"));
        }
    }


    /**
     * Keys already present are overwritten, so whichever map is copied last wins.
     */
    private void copyProperties(Hashtable map)
    {
        Enumeration en = map.keys();
        while (en.hasMoreElements())
        {
            String key = (String) en.nextElement();
            properties.put(key, map.get(key));
        }
    }


    private void openStorage()
        throws AppException
    {
        if (properties.get("v-dbname") == null)
        {
            properties.put("v-dbname", properties.get("v-appid"));
        }

        String reset = (String) properties.get("v-resetdb");
        String dbname = (String) properties.get("v-dbname");
        String dbdriver = (String) properties.get("v-dbdriver");


        // The short names "persistent" and "volatile" map to storage class names; any other value
        // is taken as a class name as it is.
        if (dbdriver.equals("persistent"))
        {
            dbdriver = "fenlenix.client.api.storage.pers.PersistentStorage";
        }
        else if (dbdriver.equals("volatile"))
        {
            dbdriver = "fenlenix.client.api.storage.mem.MemoryStorage";
        }

        //persistent storage for outgoing messages:
        storage = (MessageQueue) Util.newInstance(dbdriver);
        storage.setName(Util.vendor + "Out" + dbname);

        outbox = new Mailbox(storage, this);
        // The outbox storage is named vendor + "Out" + dbname and is opened with the reset flag.
        outbox.open(reset.equals("true"));

        // A newly created store counts as persistent; an existing one is persistent only when a
        // reset was requested. The inbox is opened with this value.
        if (storage.isNew())
        {
            persistent = true;
        }
        else
        {
            persistent = reset.equals("true");
        }

        if (serverMode)
        {
            //inbox for handling inbound messages: addressed to this client
            inboxStorage = (MessageQueue) Util.newInstance(dbdriver);
            inboxStorage.setName(Util.vendor + "In" + dbname);

            inbox = new Inbox(inboxStorage, this);
            inbox.open(persistent);
        }

        // loadMessageCount returns -1 when no key is stored, so numbering then starts at 0.
        messageCount = loadMessageCount() + 1;
    }


    public Hashtable getProperties()
    {
        return properties;
    }


    public void saveProperties()
        throws AppException
    {
        storage.writeConfig(properties);
    }


    public boolean isPersistent()
    {
        // Also true whenever the outbox storage is empty.
        return persistent || storage.isEmpty();
    }


    /** Register listener with connection */
    public void setListener(EventListener listener)
    {
        this.listener = listener;

        // A listener set after the transport is already open gets codes 1 and 2 replayed at once,
        // matching what run sends on success.
        if (listener == null || transport == null)
        {
            return;
        }

        if (transport.isOpen())
        {
            dispatch(new ServiceError(1));
            dispatch(new ServiceError(2));
        }
    }


    public void dispatch(ServiceError e)
    {
        // With no listener the event is dropped, including the credential clearing below.
        EventListener conn = listener;
        if (conn != null)
        {
            // A code -2 event whose text mentions credentials removes the stored nickname and
            // password and saves the properties; a failed save is ignored and the listener is
            // still notified.
            if (e.getCode() == -2 &&
                    e.toString().indexOf("credentials") >= 0)
            {
                properties.remove("v-nickname");
                properties.remove("v-password");
                try
                {
                    saveProperties();
                }
                catch (AppException ee)
                {
                }
            }
            conn.onEvent(this, e);
        }
    }


    public int getInboundCount()
    {
        return inboundCount;
    }


    public int getOutboundCount()
    {
        return outboundCount;
    }


    public void setBatching(boolean isBatching)
    {
        batching = isBatching;
    }


    public void addInbound(int bytes)
    {
        inboundCount += bytes;
    }


    public void addOutbound(int bytes)
    {
        outboundCount += bytes;
    }


    public boolean isClient()
    {
        return destination == null;
    }


    public String getNickname()
    {
        return (String) properties.get("v-nickname");
    }


    public void register(
        String userId, String pwdData, String firstName,
        String lastName, String email)
            throws AppException, IOException
    {
        String orgId = (String) properties.get("v-org");

        if (orgId != null)
        {
            userId = orgId + ':' + userId;
        }

        // Removing v-sender makes registerRemote's answer the new sender.
        properties.remove("v-sender");
        registerRemote(
            userId, pwdData, firstName, lastName, email);
    }

    //----------------------------------------------------
    // Private Methods
    //----------------------------------------------------
    private void checkOpen()
        throws IOException
    {
        if (closed)
        {
            throw new IOException("Connection closed");
        }
    }


    private int loadMessageCount()
        throws AppException
    {
        String id = storage.readKey();
        // The stored key is read from index 6 onward as a number, so a key ending in "42" after
        // six leading characters gives 42.
        return id == null ? -1 : Integer.parseInt(id.substring(6));
    }


    private void openTransport(boolean isInitiator)
        throws AppException, IOException
    {
        boolean secure = "true".equals(properties.get("v-sec"));
        String host = (String) properties.get("v-host");
        String conn = (String) properties.get("v-transport");
        String sender = (String) properties.get("v-sender");
        if (conn.equals("http"))
        {
            conn = "fenlenix.client.api.transport.http.HttpTransport";
        }
        else if (conn.equals("socket"))
        {
            conn = "fenlenix.client.api.transport.tcp.TcpTransport";
        }
        else if (conn.equals("socket2"))
        {
            conn = "fenlenix.client.api.transport.tcp2.TcpTransport";
        }

        if (host == null)
        {
            // With no v-host, the host is built from the sender and stored: "a", the sender's
            // first 3 characters, "n", then characters 3 to 7. Sender "abcdefgh" gives
            // "aabcndefgh", so the sender needs at least 8 characters.
            host = "a" + sender.substring(0, 3) + "n" + sender.substring(3, 8);
            properties.put("v-host", host);
        }

        transport = (Transport) Util.newInstance(conn);
        // setSecure comes before transport.init, which reads it when it builds the URL.
        transport.setSecure(secure);
    }


    private void registerRemote(
        String userId, String pwdData, String firstName,
        String lastName, String email)
            throws AppException, IOException
    {
        RequestSender sender = (RequestSender) Util.newInstance(
                "fenlenix.client.api.transport.http.HttpRegistry");
        sender.setServer(
            (String) properties.get("v-registry"),
            (String) properties.get("v-domain"),
            (String) properties.get("v-port"),
            "true".equals(properties.get("v-sec")));
        // The registry answers with the sender identity, which is stored as v-sender.
        String response = sender.register(
                userId, pwdData, firstName, lastName, email);

        //store values in persistent storage
        properties.put("v-nickname", userId);
        properties.put("v-sender", response);
        // The password is stored as the string form of its hash, and everything is saved to
        // storage at once.
        properties.put("v-password", "" + Util.hash(pwdData));
        saveProperties();
    }
}
