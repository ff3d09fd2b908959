package unnamed;

import java.util.Date;
import java.util.Hashtable;

/**
 * Message as the application builds and reads it; MessageConverter turns it into a Message and
 * back.
 */
public class AppMessage implements Labeled {
    /**
     * The address the message goes to (the gateway), or on a received message the one it came from.
     */
    private String source;
    /**
     * The content type, such as "ss.msg".
     */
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAck() {
        return ack;
    }

    public void setAck(boolean ack) {
        this.ack = ack;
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
    public Object getAttachment() {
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
