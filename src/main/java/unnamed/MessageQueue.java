package unnamed;

import java.util.Hashtable;

/**
 * Abstract base class for MessageQueue implementations.
 */
public abstract class MessageQueue {

	/**
	 * Name of the message queue.
	 */
	public String name;

	/**
	 * Set by cancel() and cleared by a waitFor that finds no message. While a message is already
	 * present, the flag stays set.
	 */
	private boolean signaled = false;

	/**
	 * Opens the queue's store.
	 * @param reset Set to true to empty the store first.
	 */
	public abstract void open (final boolean reset) throws AppException;

	/**
	 * Returns the number of messages in this queue.
	 */
	public abstract int size () throws AppException;

	/**
	 * Returns true if there are no items in this queue.
	 */
	public abstract boolean isEmpty ();

	/**
	 * Returns true if open created the store.
	 */
	public abstract boolean isNew ();

	/**
	 * Gets the Message from the specified index.
	 * @param index Position in the queue.
	 */
	public abstract Message get (final int index) throws AppException;

	public abstract String readKey () throws AppException;

	/**
	 * Deletes the message with the record id that the store attached to it.
	 * @param name Name kept as the tag when no message is left, so readKey still has one.
	 */
	public abstract void delete (final String name, final Object message) throws AppException;

	/**
	 * Reads the stored configuration into the table.
	 */
	public abstract void readConfig (final Hashtable table) throws AppException;

	/**
	 * Replaces the stored configuration with the table.
	 */
	public abstract void writeConfig (final Hashtable table) throws AppException;

	/**
	 * Sets the queue name.
	 */
	public void setName (final String name) { this.name = name; }

	/**
	 * Closes the queue's store; here it only wakes the waiting threads. notifyAll needs the
	 * monitor, hence synchronized.
	 */
	public synchronized void close () throws AppException {
		notifyAll ();
	}

	public abstract void add (final Message msg) throws AppException;

	/**
	 * Notifies all threads waiting for messages on this queue.
	 */
	public synchronized void notifyWaiters ()
	{
		notifyAll ();
	}

	/**
	 * Wakes up and invalidates the current call to {@link #waitFor(int, int)}.
	 */
	public synchronized void cancel ()
	{
		notifyAll ();
		// Order within the lock does not matter: woken threads resume only after this method
		// releases the monitor.
		signaled = true;
	}

	/**
	 * Waits until the queue holds a message at the specified index, for at most
	 * the given timeout.
	 * @param timeout Timeout in milliseconds.
	 * @param index Index of the message to wait for.
	 * @return Message at specified index or null if the wait timed out, was interrupted or
	 * signaled (see {@link #cancel()}).
	 */
	public synchronized Message waitFor (final int timeout, final int index) throws AppException
	{
		// Implementations should call notifyWaiters after adding, or waiters sleep until the
		// timeout.
		if (index >= size ())
		{
			// If zero timeout or signaled, return immediately.
			if (timeout == 0 || signaled)
			{
				signaled = false;
				return null;
			}
			else try
			{
				// Waits at most once. A wakeup meant for another index returns null instead of
				// waiting out the remainder. A cancel() during this wait leaves signaled true for
				// the next call. A negative timeout raises IllegalArgumentException.
				wait (timeout);
			    int count = size();
				// There may be spurious wakeups, or no msg was added.
				if (index >= count) {
					return null;
				}
			}
			catch (InterruptedException ignore)
			{
				return null;
			}
		}
		return get (index);
	}

}
