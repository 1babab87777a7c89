package com.ws.up.base.comm;

/**
 * Runnable that forwards to the connection of a GATT callback.
 */
class ServiceStopper implements Runnable {
	/**
	 * The GATT callback whose connection is called.
	 */
	final GattCallback target;

	/**
	 * Sole Constructor
	 *
	 * @param target The GATT callback whose connection is called.
	 */
	ServiceStopper(GattCallback target) { this.target = target; }

	/**
	 * Only forwards to noop on the callback's connection, on whatever thread runs it.
	 */
	@Override
	public void run() {
		target.conn.noop();
	}
}
