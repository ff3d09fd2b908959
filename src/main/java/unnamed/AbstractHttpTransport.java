/*
 * Runs a polling exchange of framed messages with a server over HTTP, and leaves the actual
 * connection calls to subclasses through the abstract hooks. init turns the connection's
 * properties into the URL, credentials, batch size and poll interval. start then either runs one
 * exchange in the caller's thread or starts run on a worker thread, which repeats exchange and
 * paces itself on the outbox until stop clears running. Each round of exchange opens a request,
 * writes up to one batch of outbox messages through writeOutbox, checks the response code, deletes
 * the messages that response confirmed and reads inbound messages through readInbox. pendingId,
 * pendingValue, pendingRequest and pendingPackets carry acknowledgement state from writeOutbox to
 * readInbox and from one round to the next.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Implements the HTTP protocol for exchanging messages with a server.
 * Subclasses supply the network access.
 */
public abstract class AbstractHttpTransport implements Transport, Runnable
{
    public AbstractHttpTransport()
    {
    }

    /**
     * Over-ridden by earch network implementation to open
     * the url and return a connection specific object.
     */
    public abstract Object openRequest() throws IOException;

    /** Over-ridden by earch network implementation */
    public abstract void closeRequest(Object con) throws IOException;

    /** Over-ridden by earch network implementation */
    public abstract void setHeader(Object con, String name, String value)
        throws IOException;

    /** Over-ridden by each network implementation */
    public abstract DataInputStream getInputStream(Object con)
        throws IOException;

    /** Over-ridden by earch network implementation */
    public abstract DataOutputStream getOutputStream(Object con)
        throws IOException;

    /** Over-ridden by earch network implementation */
    public abstract int getResponseCode(Object con) throws IOException;

    /** Over-ridden by earch network implementation */
    public abstract String getHeader(Object con, String label)
        throws IOException;

    ///// non-abstract members...
    public boolean secure = false;
    /**
     * Full request URL, built in init from the secure flag, host, domain and port.
     */
    public String url;

    //persistent values calculated from supplied properties
    private String authToken;
    /**
     * Either "true" or "false", taken from the connection's isPersistent at init and sent as
     * vip.reset on requests that carry no cookie.
     */
    private String resetFlag;
    private String sender;
    private String password;
    private String appId;
    /**
     * The first segment of the server's last Set-Cookie header; once it is set, requests send only
     * this cookie instead of the identification headers.
     */
    private String cookie;
    /**
     * Milliseconds at init time as text, sent as vip.sess on every request.
     */
    private String sessionId;
    /**
     * Cleared only by stop; the worker loop checks it after each round.
     */
    private boolean running = false;

    /**
     * Passed to outbox.getMessage between background rounds; replaced by the "interval" property
     * when that is present.
     */
    private int intervalMs = 5000;
    /**
     * Upper bound on outbox messages written per request; replaced by the "batchsize" property
     * when that is present.
     */
    private int batchSize = 5;
    private String batchText;

    private ClientConnection connection;
    private Inbox inbox; //where to send successfully received messages
    private Mailbox outbox; //storage for outgoing messages
    private Thread worker; //worker thread
    /**
     * Set by writeOutbox when it sends an 'A'-flagged message and cleared by readInbox when the
     * matching acknowledgement arrives; while it is non-null, exchange keeps looping.
     */
    private String pendingId; //id of outgoing message to be acked
    private Object pendingValue; //temporary storage for pending outgoing message
    /**
     * Holds only messages written without the 'A' flag; they are deleted from the outbox once a
     * response starts, and run clears the vector on IOException so those messages are not deleted.
     */
    private final Vector pendingPackets = new Vector(); //backup for outbound message rollback
    /**
     * Built by readInbox for an inbound 'A'-flagged message and written ahead of the batch by the
     * next writeOutbox, which then clears it.
     */
    private Message pendingRequest; //acknowledgement to send with the next request
    private int sentCount = 0;
    private int receivedCount = 0;
    /**
     * Set true by run after a successful background exchange and false by handleError or an
     * IOException; isOpen reports it.
     */
    private boolean succeeded = false;
    private final static String mod = "AbstractHttpTransport";
    /**
     * A single shared code 5 event, dispatched each time a deletion leaves the outbox with no
     * messages.
     */
    private final ServiceError outboxEmptyEvent =
        new ServiceError(5, "Outbox empty");


    /**
     * The port and scheme depend on secure, so setSecure has to be called before init for it to
     * take effect.
     */
    public synchronized void init(ClientConnection conn)
        throws AppException
    {
        String lab = "init";
        Hashtable props = conn.getProperties();
        String pwd = (String) props.get("v-password");
        connection = conn;

        inbox = connection.getInbox();
        outbox = connection.getOutbox();

        sessionId = "" + System.currentTimeMillis();
        resetFlag = connection.isPersistent() ? "true" : "false";
        String port = (String) props.get("v-port");
        if (port == null)
        {
            // Used only when v-port is absent: 8443 for a secure connection and 8080 otherwise.
            port = secure ? "8443" : "8080";
        }

        url = (secure ? "https://" : "http://") +
            props.get("v-host") + props.get("v-domain") +
            ":" + port + "/servlets/hcs";

        Util.log(2, mod, lab, "url=" + url);
        String strval;
        if ((strval = (String) props.get("batchsize")) != null)
        {
            // Integer.parseInt throws NumberFormatException on text that is not a number, so a
            // malformed property makes init fail.
            batchSize = Integer.parseInt(strval);
        }

        if ((strval = (String) props.get("interval")) != null)
        {
            intervalMs = Integer.parseInt(strval);
        }

        batchText = "" + batchSize;
        sender = connection.getSenderName();
        password = pwd;
        appId = (String) connection.getProperties().get("v-appid");
        // Credentials for the Basic Authorization header: sender and password joined by a colon,
        // then Base64-encoded.
        authToken = base64Encode(sender + ":" + password);
    }


    public void setSecure(boolean isSecure)
    {
        secure = isSecure;
    }


    /**
     * In foreground mode the single exchange runs in the calling thread and its errors reach the
     * caller as exceptions; in background mode errors become events.
     */
    public void start(boolean background)
        throws AppException, IOException
    {
        if (background)
        {
            running = true;
            worker = new Thread(this);
            worker.start();
        }
        else
        {
            exchange(false);
        }
    }


    /**
     * Returns true only when the loop ends normally, meaning the last round neither sent nor
     * received anything and no acknowledgement is owed or awaited. It returns false after
     * handleError reports a bad response in background mode.
     */
    public boolean exchange(boolean background)
        throws IOException, AppException
    {
        String lab = "httpPoll";
        String ver = (String) connection.getProperties().get("ver");
        String appver = (String) connection.getProperties().get("v-appversion");
        // Code 8 event, dispatched once per round right after the response code is read, before
        // that code is checked.
        ServiceError received = new ServiceError(8);

        Object con = null;

        try
        {
            boolean sentSomething;
            boolean receivedSomething;
            do
            {
                int rc;
                // Each round uses a new request, so the previous round's connection is closed
                // before the next one opens.
                if (con != null)
                {
                    closeRequest(con);
                }
                con = openRequest();
                setHeader(con, "Content-Type", "text/plain;charset=UTF-8");
                setHeader(con, "Content-Language", "en-US");
                setHeader(con, "Cache-Control", "no-cache");
                setHeader(con, "Connection", "Keep-Alive");
                setHeader(con, "User-Agent", "Relay Client");
                setHeader(con, "Authorization", "Basic " + authToken);
                setHeader(con, "vip.sess", sessionId);

                // Without a cookie the server has no session yet, so the request carries system
                // properties, protocol version, application id, batch size and reset flag;
                // afterwards the cookie alone identifies the session.
                if (cookie != null)
                {
                    setHeader(con, "Cookie", cookie);
                }
                else
                {
                    setSystemHeaders(con, Transport.SYSTEM_PROPERTY_KEYS);

                    if (ver == null)
                    {
                        // Protocol version 2 is the default when the "ver" property is missing.
                        ver = "2";
                    }

                    setHeader(con, "vip.ver", ver);
                    setHeader(con, "vip.appid", appId);
                    setHeader(con, "vip.push", "false");
                    setHeader(con, "vip.batch", batchText);
                    setHeader(con, "vip.reset", resetFlag);

                    if (appver != null)
                    {
                        setHeader(con, "vip.aver", appver);
                    }
                }

                DataOutputStream os = new DataOutputStream(getOutputStream(
                        con));
                sentSomething = writeOutbox(os);
                // The body has to be closed before the response code is read, because
                // getResponseCode ends the request.
                os.close();
                os = null;
                int respCode = getResponseCode(con);
                // Every round adds a fixed 260 to the outbound tally and 410 to the inbound tally,
                // on top of the per-message counts from writeOutbox and readInbox.
                connection.addOutbound(260);
                connection.addInbound(410);

                connection.dispatch(received);


                // Only 200 continues. 401 is reported as code -2 "bad credentials", which
                // ClientConnection.dispatch treats as a cue to drop the stored nickname and
                // password. 499 is reported as -4 and any other code as -2. Each of these returns
                // false, and the finally block still closes the request.
                switch (respCode)
                {
                case HttpConnection.HTTP_OK:
                    break;

                case HttpConnection.HTTP_UNAUTHORIZED:
                    handleError(
                        background, -2,
                        "bad credentials");

                    return false;

                default:

                    if (respCode == 499)
                    {
                        handleError(
                            background, -4,
                            "version mismatch");

                        return false;
                    }

                    handleError(
                        background, -2,
                        "HTTP error " + respCode);

                    return false;
                }

                InputStream ris = getInputStream(con);
                // The first response byte is a marker: a positive value means messages follow,
                // while 0 or end of stream (-1) means the response carries none.
                int ch = ris.read();

                // The non-acknowledged messages from this request are deleted only once a 200
                // response has started, so a failed request leaves them in the outbox to be sent
                // again.
                Enumeration en = pendingPackets.elements();
                while (en.hasMoreElements())
                {
                    Message subj = (Message) en.nextElement();
                    outbox.deleteMessage(subj.getName(), subj.getAttachment());

                    if (outbox.count() == 0)
                    {
                        connection.dispatch(outboxEmptyEvent);

                    }
                }
                pendingPackets.removeAllElements();

                if (ch > 0)
                {
                    receivedSomething = readInbox(new DataInputStream(ris));
                }
                else
                {
                    receivedSomething = false;
                }

                String setCookie;
                if ((setCookie = getHeader(con, "Set-Cookie")) != null)
                {
                    // Only the part before the first ';' is kept, so "sid=1; Path=/" is stored as
                    // "sid=1".
                    int end = setCookie.indexOf(';');
                    cookie = end < 0 ? setCookie : setCookie.substring(0, end);
                }
            }
            // Another round follows whenever this one sent or received something, an
            // acknowledgement is queued to send, or a sent message still awaits its
            // acknowledgement.
            while (sentSomething || receivedSomething
                    || pendingRequest != null || pendingId != null);
        }
        finally
        {
            // Runs on normal exit, on the early returns and on exceptions, so the connection from
            // the last round is always closed.
            if (con != null)
            {
                closeRequest(con);
            }
            con = null;

            System.gc();
        }

        return true;
    }


    /**
     * In background mode the error becomes an event, succeeded drops to false and the caller
     * returns false. In foreground mode an AppException is thrown, so start(false) passes it to
     * its caller.
     */
    private void handleError(
        boolean background, int errorCode,
        String desc)
            throws AppException
    {
        String lab = "AbstractHttpTransport";
        Util.log(-2, mod, lab, desc);
        if (background)
        {
            connection.dispatch(
                new ServiceError(errorCode, desc));
            succeeded = false;
        }
        else
        {
            throw new AppException(desc);
        }
    }


    /**
     * Because the loop is a do-while, at least one exchange runs even if stop was called first.
     * Codes 1 and 2 are dispatched only on the first success after a failure or after startup.
     */
    public void run()
    {
        String lab = "run";
        do
        {
            try
            {
                if (this.exchange(true) && !succeeded)
                {
                    succeeded = true;
                    connection.dispatch(
                        new ServiceError(
                            1, "HTTP request " + "succeeded"));

                    connection.dispatch(new ServiceError(2));
                }
            }
            catch (IOException ee)
            {
                //the messages sent stay in the outbox and go again with the next exchange
                Util.log(-2, mod, lab, ee);
                // Clearing the vector keeps the next successful response from deleting messages
                // that this failed request may not have delivered.
                pendingPackets.removeAllElements();
                succeeded = false;
                connection.dispatch(new ServiceError(-2, ee.toString()));
            }
            catch (Exception ee)
            {
                Util.log(-2, mod, lab, "unexpected: " + ee);

                // Any exception other than IOException ends the worker thread, while running is
                // left as it was.
                return;
            }

            try
            {
                // Paces the rounds using intervalMs; the result is ignored, and an AppException
                // here is only logged, so the loop goes on.
                outbox.getMessage(intervalMs);
            }
            catch (AppException ee)
            {
                Util.log(-2, mod, lab, ee);
            }
        }while (running);
    }


    /**
     * Does nothing unless start launched a background worker. The join waits for the current
     * exchange to finish, and an interrupt during the wait is ignored, so worker is cleared in
     * both cases.
     */
    public synchronized void stop()
        throws AppException, IOException
    {
        if (worker == null)
        {
            return;
        }
        running = false; //ask thread to halt
        // Cancels the store's iterator while run may be waiting on the outbox.
        outbox.getStore().cancel(); //cancel iterator if in use

        try
        {
            worker.join();
        }
        catch (InterruptedException e)
        {
        }

        worker = null;
    }


    public synchronized boolean isOpen()
    {
        return succeeded;
    }

    /**
     * Standard Base64: every 3 input bytes become 4 characters, and a final group of 1 or 2 bytes
     * is padded with '='. "Man" gives "TWFu" and "Ma" gives "TWE=". The bytes come from getBytes,
     * so the platform's default charset applies.
     */
    public static String base64Encode(String str)
    {
        byte[] in = str.getBytes();
        int inn = in.length;
        // (inn / 3 + 1) * 4 is at least the output length, so the buffer never has to grow.
        StringBuffer out = new StringBuffer((inn / 3 + 1) * 4);

        int s;

        for (int i = 0; i < inn; i++)
        {
            // First character: the top six bits of the first byte.
            s = (in[i] >> 2) & 63;
            out.append(
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(
                    s));

            // The low two bits of the first byte move to the top of the second 6-bit group; the &
            // 15 below removes sign-extension bits from a negative next byte.
            s = (in[i] << 4) & 63;

            if (++i < inn)
            {
                s |= (in[i] >> 4) & 15;
            }

            out.append(
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(
                    s));

            // i is still below inn only if a second byte exists; otherwise the third character
            // becomes '='.
            if (i < inn)
            {
                s = (in[i] << 2) & 63;

                if (++i < inn)
                {
                    // The & 3 keeps only the top two bits of the third byte, which fill the low
                    // bits of the third character.
                    s |= (in[i] >> 6) & 3;
                }

                out.append(
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(
                        s));
            }
            else
            {
                // The extra increment keeps i at or past inn, so the fourth position below is
                // padded as well.
                i++;
                out.append('=');
            }

            if (i < inn)
            {
                out.append(
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(
                        in[i] & 63));
            }
            else
            {
                out.append('=');
            }
        }

        return out.toString();
    }


    /**
     * Each property is sent as a header under its own property name; a property that is missing on
     * this platform is skipped.
     */
    private void setSystemHeaders(Object con, String[] names)
        throws IOException
    {
        for (int i = 0; i < names.length; i++)
        {
            String value = System.getProperty(names[i]);
            if (value != null)
            {
                setHeader(con, names[i], value);
            }
        }
    }


    /** Send messages, return true if more messages may be present */
    private boolean writeOutbox(DataOutputStream os)
        throws IOException, AppException
    {
        // Becomes true when a full batch was written or an acknowledged message was sent, so
        // exchange runs another round.
        boolean moreToSend = false;

        // A leading zero byte comes before any message, even when nothing else is written.
        os.write(0);

        if (pendingRequest != null)
        {
            pendingRequest.write(os);
            pendingRequest = null;
        }

        // For example, with batchSize 5 and 8 queued messages, positions 0 to 4 go in this request
        // and i == 4 sets moreToSend, so the next round sends the remaining 3.
        int count = Math.min(batchSize, outbox.count());

        for (int i = 0; i < count; i++)
        {
            Message subj = outbox.getMessage(0, i);

            // A null message at position i ends the batch early.
            if (subj == null)
            {
                break;
            }

            // The byte count returned by write goes to the inbound tally.
            connection.addInbound(subj.write(os));
            sentCount++;

            // An 'A'-flagged message ends the batch and stays out of pendingPackets, so it remains
            // in the outbox until readInbox sees its acknowledgement; at most one such message is
            // sent per request.
            if (subj.flags.indexOf('A') >= 0)
            {
                pendingId = subj.getName();
                pendingValue = subj.getAttachment();
                moreToSend = true;

                break;
            }
            else
            {
                pendingPackets.addElement(subj);
            }

            // A full batch means more may be queued. If exactly batchSize messages were queued,
            // the next round sends no messages.
            if (i == (batchSize - 1))
            {
                moreToSend = true;
            }
        }

        return moreToSend;
    }


    /**
     * Reads messages until readMessage throws IOException, which serves as the end of the stream,
     * and returns true if at least one message was read.
     */
    private boolean readInbox(DataInputStream is)
        throws IOException, AppException
    {
        String lab = "processResponse";
        int count = 0;
        boolean gotData = false;

        do
        {
            Message subj = new Message();
            try
            {
                // The byte count returned by readMessage goes to the outbound tally.
                connection.addOutbound(subj.readMessage(is));
                gotData = true;
            }
            catch (IOException ee)
            {
                break;
            }

            count++;

            // An acknowledgement for the message recorded in pendingId: that message is removed
            // from the outbox and the wait ends. A final acknowledgement also reports its "err"
            // header as a code -2 event.
            if (subj.isRaType())
            {
                outbox.deleteMessage(pendingId, pendingValue);
                pendingId = null;

                if (outbox.count() == 0)
                {
                    connection.dispatch(outboxEmptyEvent);
                }

                if (subj.isFinal())
                {
                    String strval = (String) subj.headers.get("err");
                    Util.log(-2, mod, lab, strval);

                    connection.dispatch(new ServiceError(-2, strval));
                }
            }
            else if (subj.isTyped())
            {
                // Typed inbound messages go to the inbox. An 'A'-flagged one queues an RA "100"
                // reply whose "mid" is the message name, to be sent with the next request.
                inbox.addMessage(subj);
                receivedCount++;

                if (subj.flags.indexOf('A') >= 0)
                {
                    // Only one reply can be queued per response; a second 'A'-flagged message in
                    // the same response raises AppException.
                    if (pendingRequest != null)
                    {
                        throw new AppException("internal error");
                    }

                    Hashtable headers = new Hashtable(1);
                    headers.put("mid", subj.getName());
                    pendingRequest = Message.createRa("100", headers);
                }
            }
        }
        while (true);

        return gotData;
    }
}
