package fenlenix.client.api.storage.pers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.AppException;
import unnamed.Message;
import unnamed.MessageQueue;

/**
 * Implementation of MessageQueue in RMS persistent storage.
 */

public class PersistentStorage extends MessageQueue {
    /**
     * Null until open opens the store and again after close closes it. checkOpen
     * relies on this.
     */
    private RecordStore store;
	private boolean newStore = false;
	/**
	 * Shared across calls. add resets it first and is synchronized, so only one message is
	 * serialized into it at a time.
	 */
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(256); // reusable in all functions
	private final DataOutputStream dataBuffer = new DataOutputStream(buffer); // wrapper for buffer
    private boolean isNokia = false; // are we on a Nokia device?
    // The first record holds a tag for our db, the second one the configuration


    /**
     * Returns the DB name we are using. It must be 32 chars max.
     */
    public String getName() {

    	// RMS store names are limited to 32 characters, so names sharing their first 32 characters
    	// open the same store.
    	if ( name != null && name.length() > 32 )  {
    	    return name.substring(0, 32); // cut it
    	} else return name;
    }

    /*
     * Opens the database, deleting it first if reset is set.
     * A new database gets the tag and configuration records; one with
     * too many holes in its record IDs is compacted.
     */
    public synchronized void open(boolean reset) throws AppException {
	String platform =  System.getProperty("microedition.platform");
        if ( platform != null && platform.toLowerCase().indexOf("nokia") != -1 ) isNokia = true;

    	String dbname = getName();
    	if (dbname == null) throw new AppException("name is null");
	try {
	    if (reset) {
		try {
		    RecordStore.deleteRecordStore(dbname);
		} catch ( RecordStoreNotFoundException e ) { /* fine... */ }
	    }
    	    store = RecordStore.openRecordStore(dbname, true);

    	    // A new store numbers records from 1, so these two adds make the tag record 1 and the
    	    // configuration record 2. Every other method depends on those IDs.
    	    if (store.getNumRecords() == 0) {
		// ------------------------------
		store.addRecord(new byte[0], 0, 0); // record with id == 1 holds the tag
		writeTag("tmp:p:-1"); // set proper tag for main DB
		// ------------------------------
		store.addRecord(new byte[0], 0, 0); // keep a placeholder for configuration
		// Writes an empty configuration, which is just a zero count.
		writeConfig(new Hashtable()); // write a dummy config
		newStore = true;
    	    } else if ( store.getNextRecordID() - store.getNumRecords() > 10 ) {
		compact();
	    }

    	} catch (Exception e) {
	    throw new AppException("Cannot open DB: " + e);
	}
    }

    public synchronized void close() throws AppException {
    	checkOpen();
    	try {
	    store.closeRecordStore();
	    store = null; // see checkOpen()
    	} catch (RecordStoreException e) {
	    throw new AppException("Cannot close DB: " + e.getMessage());
	}
    }

    /**
     * Copies the records in ID order, skipping deleted IDs, then recreates the store so the IDs
     * run 1..n. The tag and configuration stay at 1 and 2 because they are the lowest IDs.
     */
    private void compact() throws Exception {
        checkOpen();
    	RecordStore tempDB = RecordStore.openRecordStore("tempDb", true);
	try {
    	//Copy content to tempDB (remove holes)
	for (int i = 1; i < this.store.getNextRecordID(); i++) { // copy all records
	    try {
		byte[] data = this.store.getRecord(i);
		tempDB.addRecord(data,0,data.length);
	    } catch ( InvalidRecordIDException e) {
		// reopen the store after a missing record on Nokia devices
		if ( isNokia ) {
    		    this.store.closeRecordStore();
    		    this.store = RecordStore.openRecordStore(getName(), true);
		}
	    }

	}
    	  // Remove current recordStore
    	close();
    	RecordStore.deleteRecordStore(getName());
    	  // Reopen and copy the records back without holes
    	store = RecordStore.openRecordStore(getName(), true);
	// Assumes the IDs in tempDb run 1..n in copy order.
	for (int i = 1; i < tempDB.getNumRecords() + 1; i++) {
	    byte[] data = tempDB.getRecord(i);
	    store.addRecord(data, 0, data.length);
	}
	} finally {
    	  // Close and remove temp store, also after a failure, so the next compaction starts empty.
    	tempDB.closeRecordStore();
    	RecordStore.deleteRecordStore("tempDb");
	}
    }

    /**
     * Adds the message to the database
     *
     * @exception AppException when RecordStore gets corrupted
     */

    public synchronized void add(Message msg) throws AppException {
        checkOpen();
	try {
	    buffer.reset();
	    msg.write(dataBuffer);
	    byte[] data = buffer.toByteArray();
	    // The new record ID is attached to the message so it can be passed to delete
	    // later.
	    msg.setAttachment(new Integer(store.addRecord(data, 0, data.length)));
        } catch (Exception e) {
	    e.printStackTrace();
    	    throw new AppException("Cannot save message: " + e.toString());
	}
    }

    /**
     * returns Message at index i. Returns null if the DB does not contain the specified index.
     * @param index index of the Message, base 0
     *
     * @exception AppException on an internal RecordStore exception
     */

    public synchronized Message get(int index) throws AppException {
        checkOpen();
    	Message msg;
	try {
	    // index counts the messages present, not record IDs. With messages at IDs 3, 5 and 6,
	    // get(1) returns ID 5. An index that is negative or past the last message returns null.
	    int lim = store.getNextRecordID(); // next record id in the RMS
	    // skip entries 1 and 2 - they are the tag and the config
	    for (int i = 3; i < lim ; i++) {
		try {
		    msg = readMessage(i);
		    if (--index == -1) return msg;
		} catch (InvalidRecordIDException e) {
		    // reopen the store after a missing record on Nokia devices
		    if ( isNokia ) {
    			store.closeRecordStore();
    			store = RecordStore.openRecordStore(getName(), true);
		    }
		}

	    }
    	} catch (Exception e) {
	    throw new AppException("Internal error: " + e);
	}
    	return null;
    }

    /**
     * Deletes the record with the given id. If it was the last message,
     * the key is written as the new tag.
     * @param key tag to store when no messages remain
     * @param obj record id as an Integer
     */

    public synchronized void delete(String key, Object obj) throws AppException {
        checkOpen();
        // obj must be the Integer attached by add or readMessage. Any other type throws
        // ClassCastException outside the try.
        Integer index = (Integer)obj;
    	try {
	    store.deleteRecord(index.intValue()); // delete it...
	    // With only the tag and configuration left, the key becomes the tag, so readKey still has
	    // a name to return.
	    if (store.getNumRecords() == 2) writeTag(key); // that was the last real record
    	} catch (Exception e) {
	    throw new AppException("Delete failed: " + index + ": " + e);
	}
    }

    /**
     * Returns the number of messages in the DB.
     */

    public synchronized int size() throws AppException {
    	checkOpen();
    	try {
	    final int nRec = store.getNumRecords();
	    // An opened store always holds at least the tag and configuration records.
	    if (nRec<=0) throw new AppException("Internal error");
	    return nRec-2; // the first two records are placeholders
    	} catch (RecordStoreException e) {
	    throw new AppException("getNumRecords: " + e.getMessage());
	}
    }

    /**
     * Returns the name of the last message, or the stored tag if there are
     * no messages in the DB.
     */

    public synchronized String readKey() throws AppException {
	String errString = "Cannot recover last ID";
	try {
	    if ( store.getNumRecords() == 2 ) return readTag(); // no messages, only the tag and config
	    // Walks down from the highest ID past deleted records and returns the newest message's
	    // name.
	    int i = store.getNextRecordID() - 1;
	    while ( i > 2 ) { // skip the tag and config records
		try {
		    return readMessage(i).getName();
		} catch ( InvalidRecordIDException e ) {
		    --i;
		}
	    }
	    throw new AppException(errString);
	} catch ( Exception e ) {
	    throw new AppException("Cannot recover last ID: " + e);
	}
    }


    /**
     * Is the DB empty of messages? Always answers false.
     */

    public boolean isEmpty() {
        return false;
    }

    /**
     * Is the DB brand new?
     */
    public boolean isNew() {
	// True only when this instance created the store in open.
	return newStore;
    }

    /**
     * Reads the configuration format written by writeConfig. Loaded keys overwrite matching entries
     * in whereto; other entries are kept.
     */
    public synchronized void readConfig(Hashtable whereto) throws AppException {
	checkOpen();
    	try {
	    ByteArrayInputStream bi = new ByteArrayInputStream(store.getRecord(2)); // second record holds the configuration
	    DataInputStream in = new DataInputStream(bi);
	    short n = in.readShort();
	    for (int i = 0; i < n; i++) { // read properties
		final String key = in.readUTF();
		final String val = in.readUTF();
		whereto.put(key , val);
	    }
	} catch (RecordStoreException e) {
	    throw new AppException("RMS failure");
	} catch (IOException e) {
	    throw new AppException("IO error");
	}
    }
    /**
     * Replaces the whole configuration record with h: a short count, then key/value UTF pairs.
     * Keys and values must be Strings. A string over 65535 encoded bytes fails as "IO error".
     */
    public synchronized void writeConfig(Hashtable h) throws AppException {
	checkOpen();
    	try {
	    final int size = h.size(); // number of properties to store
	    // The size is only an initial guess; for example, 3 entries start at 400 bytes and the
	    // buffer grows as needed.
	    final ByteArrayOutputStream buff = new ByteArrayOutputStream(size * 100 + 100);
	    DataOutputStream cfObj = new DataOutputStream(buff); // wrapper
	    cfObj.writeShort(size);
	    final Enumeration en = h.keys();
	    while (en.hasMoreElements()) {
		final String key = (String)en.nextElement();
		cfObj.writeUTF(key);
		cfObj.writeUTF((String)h.get(key));
	    }
	    byte[] data =  buff.toByteArray();
	    store.setRecord(2, data, 0, data.length); // do not touch the first one!
	} catch (RecordStoreException e) {
	    throw new AppException("RMS failure");
	} catch (IOException e) {
	    throw new AppException("IO error");
	}
    }
    private void checkOpen() throws AppException {
    	if (store == null) throw new AppException("You must call open() first");
    }

    // auxiliary stuff
    private Message readMessage(int id) throws RecordStoreException, AppException, IOException {
	byte[] data = store.getRecord(id);
	ByteArrayInputStream bi = new ByteArrayInputStream(data);
	DataInputStream in = new DataInputStream(bi);
	Message message = new Message();
	message.readMessage(in);
	message.setAttachment(new Integer(id));
	return message;
    }
    private void writeTag(String message) throws AppException, IOException, RecordStoreException {
	ByteArrayOutputStream buff = new ByteArrayOutputStream(30);
	DataOutputStream cfObj = new DataOutputStream(buff); // wrapper
	cfObj.writeUTF(message);
	byte[] data =  buff.toByteArray();
	store.setRecord(1, data, 0, data.length); // the first record holds the tag
    }
    private String readTag() throws IOException, RecordStoreException {
	ByteArrayInputStream bi = new ByteArrayInputStream(store.getRecord(1)); // the first record holds the tag
	DataInputStream in = new DataInputStream(bi);
	return in.readUTF();
    }
    }
