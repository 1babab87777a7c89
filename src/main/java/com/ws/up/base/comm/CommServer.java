package com.ws.up.base.comm;

import com.ws.sdk.api.DeviceStateListener;
import com.ws.up.base.packet.PacketHandler;
import com.ws.utils.CallbackDispatcher;
import com.ws.utils.ISaveRestore;

import java.util.List;
import java.util.Map;

/**
 * <P><CODE>CommServer</CODE> defines the common communication tasks:
 * <UL>
 *  <LI>Scanning for communication devices.</LI>
 *  <LI>Managing the connections to those communication devices.</LI>
 * </UL>
 * <BR>Derived classes of <CODE>CommServer</CODE> will implement these communication methods for a specific class of communication devices
 * (i.e. <CODE>BleManager</CODE> for Bluetooth Low Energy (LE) communication devices)</P>
 *
 */
public abstract class CommServer implements PacketHandler, ISaveRestore {
	/**
	 * The name of this class. May be used for logging by the derived class.
	 */
	protected final static String CLASS_NAME = CommServer.class.getName();

	/**
	 * -1 means no status has been set yet.
	 */
	protected int status = -1;

	public void addListener(CommServerListener l) {
		listeners.add(l);
	}

	/**
	 * Static, so one flag is shared by every CommServer instance.
	 */
	protected  static Boolean scanning = false;

	public abstract void startScan(int duration);

	public abstract void disconnect(CommAddr addr);

	/**
	 * Stops the device scan procedure.
	 */
	public abstract void stopScan();

	/**
	 * Disconnects all active connections having the state stated in the argument {@code state}.
	 *
	 * @param state one of the state defined in {@link CommChannel}
	 */
	public abstract void disconnectByState(int state);

	public abstract CommChannel getConnectionInfo(CommAddr addr);

	public abstract Map<Integer, List<CommChannel>> mapByState(int state);

	public abstract List listByState(int state);

	public int getStatus() {
		return status;
	}

	/*
	 * ------------- Listeners ---------------
	 */
	protected CallbackDispatcher listeners = new CallbackDispatcher();

	/**
	 * <P>Our class listener (a {@link NullIdListener}).
	 */
	protected DeviceStateListener callback = new NullIdListener(this);


	/**
	 * Every method is empty, so a listener overrides only the events it needs.
	 */
	public static class CommServerListener {
		public void onStatusChanged(int oldStatus, int newStatus) {

		}
		
		/**
		 * The connection to a communication device has been established.
		 * @param addr The address of the connected communication device.
		 */
		public void onConnected(CommAddr addr) {
			
		}
		
		
		/**
		 * The connection to the communication device has been lost.
		 * @param addr The address of the lost communication device.
		 */
		public void onDisconnected(CommAddr addr) {
			
		}
	}

	
}
