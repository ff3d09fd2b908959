package fenlenix.client.api.storage.mem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AppException;
import unnamed.Message;
import unnamed.MessageQueue;

/**
 * Implementation of MessageQueue kept in memory: messages are stored serialized under record ids
 * from 1 on, like the RMS one, and nothing outlives the instance.
 */
public class MemoryStorage extends MessageQueue {
    private final Vector ids = new Vector();
    private final Hashtable records = new Hashtable();
    private Hashtable config = new Hashtable();
    private String tag = "tmp:p:-1";
    private int nextId = 1;
    private boolean newStore = false;

    /**
     * Starts an empty store; every instance is new.
     */
    public synchronized void open(boolean reset) {
        ids.removeAllElements();
        records.clear();
        config = new Hashtable();
        newStore = true;
    }

    public synchronized int size() {
        return ids.size();
    }

    public boolean isEmpty() {
        return ids.isEmpty();
    }

    public boolean isNew() {
        return newStore;
    }

    /**
     * Returns the message at the index among those present, or null.
     */
    public synchronized Message get(int index) throws AppException {
        if (index < 0 || index >= ids.size()) {
            return null;
        }
        Integer id = (Integer) ids.elementAt(index);
        try {
            Message message = new Message();
            message.readMessage(new DataInputStream(new ByteArrayInputStream((byte[]) records.get(id))));
            message.setAttachment(id);
            return message;
        } catch (Exception e) {
            throw new AppException("Internal error: " + e);
        }
    }

    /**
     * The name of the newest message, or the tag when there is none.
     */
    public synchronized String readKey() throws AppException {
        return ids.isEmpty() ? tag : get(ids.size() - 1).getName();
    }

    /**
     * Deletes the message with the given record id; the key becomes the tag when it was the last.
     */
    public synchronized void delete(String key, Object message) throws AppException {
        if (!ids.removeElement(message)) {
            throw new AppException("Delete failed: " + message);
        }
        records.remove(message);
        if (ids.isEmpty()) {
            tag = key;
        }
    }

    /**
     * Reads the configuration into the table.
     */
    public synchronized void readConfig(Hashtable table) {
        Enumeration en = config.keys();
        while (en.hasMoreElements()) {
            Object key = en.nextElement();
            table.put(key, config.get(key));
        }
    }

    /**
     * Replaces the configuration with the table.
     */
    public synchronized void writeConfig(Hashtable table) {
        config = new Hashtable();
        Enumeration en = table.keys();
        while (en.hasMoreElements()) {
            Object key = en.nextElement();
            config.put(key, table.get(key));
        }
    }

    public synchronized void add(Message msg) throws AppException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
            msg.write(new DataOutputStream(buffer));
            Integer id = new Integer(nextId++);
            records.put(id, buffer.toByteArray());
            ids.addElement(id);
            msg.setAttachment(id);
        } catch (Exception e) {
            throw new AppException("Cannot save message: " + e.toString());
        }
    }
}
