package unnamed;

import java.util.Date;
import java.util.Hashtable;

/**
 * Message as the application builds and reads it; MessageConverter turns it into a Message and
 * back.
 */
public class Message2 implements Labeled {
    private String source;
    private String target;
    private int route;
    private String name;
    private boolean ack;
    private boolean persistent;
    private boolean retained;
    private boolean batched;
    private Object attachment;
    private Hashtable properties = new Hashtable();
    private ClientConnection connection;

    public String getLabel() {
        return name;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * The gateway is the address the message goes to, kept as its source.
     */
    public void setGateway(String gateway) {
        source = gateway;
    }

    /**
     * The sender of a received message.
     */
    public String getSender() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getRoute() {
        return route;
    }

    public void setRoute(int route) {
        this.route = route;
    }

    /**
     * The content type, such as "ss.msg", is kept as the target.
     */
    public void setRoute(String contentType) {
        target = contentType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return name;
    }

    public boolean isAck() {
        return ack;
    }

    public void setAck(boolean ack) {
        this.ack = ack;
    }

    /**
     * A flagged message asks for the relay's acknowledgement.
     */
    public void setFlagged(boolean flagged) {
        ack = flagged;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isRetained() {
        return retained;
    }

    public void setRetained(boolean retained) {
        this.retained = retained;
    }

    public void setBatched(boolean batched) {
        this.batched = batched;
    }

    public void setConnection(ClientConnection connection) {
        this.connection = connection;
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    /**
     * The record id that the store gave the message.
     */
    public Object getReference() {
        return attachment;
    }

    public Hashtable getProperties() {
        return properties;
    }

    /**
     * A null table is replaced by an empty one, so the properties are never null.
     */
    public void setProperties(Hashtable properties) {
        this.properties = properties == null ? new Hashtable() : properties;
    }

    public String getProperty(String key) {
        return (String) properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * Stamps the send date into the properties.
     */
    public void prepare() {
        properties.put("vip.ss.date", "" + System.currentTimeMillis());
    }

    /**
     * The send date that prepare stamped, or null.
     */
    public Date getDate() {
        String date = getProperty("vip.ss.date");
        return date == null ? null : new Date(Long.parseLong(date));
    }
}
