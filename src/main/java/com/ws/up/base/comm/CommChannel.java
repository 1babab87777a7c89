package com.ws.up.base.comm;

import com.ws.up.base.packet.Packet;
import com.ws.utils.CallbackDispatcher;

/**
 * Common communication channel base class.
 */
public abstract class CommChannel
{
	protected long lastActiveTime = 0;	// Last active timestamp.
	protected boolean active = false;
	/**
	 * clearState later sets -10000, which differs from this value, so its first call posts an RSSI
	 * notice.
	 */
	protected double rssi = -100000;
	protected int priority = -1;
	protected int lastError = -2;

	private Object lock = new Object();
	protected CommAddr address = null;

	protected CallbackDispatcher dispatcher = new CallbackDispatcher();

	/**
	 * Starts at 1. Both reset and clearState return it to 1.
	 */
	protected int state = 1;
	protected int index = -1;

	public CommChannel() {
	}

	public static class ResultCallback
	{
		public void onWritten(Packet pkt, int status) { }

		public void onRead(Packet pkt, int status) { }
	}

	/**
	 * Write a packet to this
	 */
	public boolean write(Packet packet, ResultCallback callback)
	{
		// The default timeout is 3000 ms.
		return write(packet, callback, 3000);
	}

	/**
	 * Write a packet to this
	 */
	public abstract boolean write(Packet packet, ResultCallback callback, long timeout);

	/**
	 * Read a packet from this
	 */
	public boolean read(Packet packet, ResultCallback callback)
	{
		// The default timeout is 3000 ms.
		return read(packet, callback, 3000);
	}

	/**
	 * Read a packet from this
	 */
	public abstract boolean read(Packet packet, ResultCallback callback, long timeout);

	/**
	 * Return true if this connection active flag be set true.
	 */
	protected abstract boolean checkAlive();

	/**
	 * Disconnect this connection from the peer.
	 */
	public abstract boolean disconnect();

	/**
	 * Connect (or try to connect) this connection to the peer, and return whether it is connected.
	 */
	public abstract boolean connect();

	/**
	 * The channel's abstract address
     */
	protected abstract CommAddr createAddress();

	public abstract String getDeviceName();

	/**
	 * Return the channel's address, creating it on first use.
	 */
	public CommAddr getAddress() {
		// The second check under the lock keeps createAddress to a single call when threads race
		// on first use.
		if (address == null) {
			synchronized (lock) {
				if (address == null) {
					address = createAddress();
				}
			}
		}
		return address;
	}

	/**
	 * Reset the state and clear all the connection listeners
	 */
	public void reset() {
		// Unlike clearState, this sets state directly, so listeners get no state notice before
		// they are all dropped.
		lastActiveTime = 0;
		active = false;
		state = 1;
        dispatcher.clear();
	}

	public int getState() {
		return state;
	}

	protected void setRssi(double r) {
		// A notice is posted only on a real change, so repeating the same value is silent.
		if (rssi != r) {
			rssi = r;
            dispatcher.post(new RssiChangeNotifier(this));
		}
	}

	protected void setState(int s) {
		// state is updated before the notice is posted, so a listener calling getState sees the
		// new value.
		if (s != state) {
			int oldStatus = state;
			state = s;
            dispatcher.post(new StateChangeNotifier(this, state, oldStatus));
		}
	}

	/**
	 * Add a status listener for this connection.
	 */
	public void addListener(CommListener listener)
    {
        // The listener enters the dispatcher through add, and removeListener takes it out again.
        dispatcher.add(listener);
	}

	/**
	 * Remove a connection listener for this.
	 */
	public void removeListener(CommListener listener)
    {
        dispatcher.remove(listener);
	}

	/**
	 * Mark a active timestamp for this connection
	 */
	public void markActive() {
		lastActiveTime = System.currentTimeMillis();
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Goes through the setters, so unlike reset it posts RSSI and state notices. Listeners are
	 * kept.
	 */
	public void clearState() {
		lastActiveTime = 0;
		active = false;
		setRssi(-10000);
		setState(1);
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Message in/out listener
	 */
	public static class CommListener
	{
		public void onStateChanged(CommAddr address, int newStatus, int oldStatus) {}

		public void onMessage(CommAddr address, Packet packet) {}
	}

	/**
	 * One queued IO request, together with its callback and timeout bookkeeping.
	 */
	public static final class PendingMessage
	{
		public Packet message;
		public ResultCallback callback = null;
		public long timeout, startTime;
		/**
		 * 0 means open. The first of a result or a timeout sets it to 1, and later ones see it as
		 * finished.
		 */
		public int status = 0;
		public Runnable timeoutTask = null;

		public PendingMessage(Packet message, ResultCallback callback, long timeout) {
			this.message = message;
			this.callback = callback;
			this.timeout = timeout;
			// onIoResult measures the timeout from this moment, so time spent waiting in the queue
			// counts toward it.
			startTime = System.currentTimeMillis();
		}
	}
}
