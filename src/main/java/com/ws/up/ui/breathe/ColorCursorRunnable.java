/*
 * Defers a call to the host fragment's updateColorCursor, passing the index captured when the
 * Runnable was built.
 */
package com.ws.up.ui.breathe;

final class ColorCursorRunnable
	implements Runnable
{
	private ColorCursorRunnable( ColorFragment host, int index ){
		this.host = host;
		this.index = index;
	}

	/**
	 * Each call builds a new instance bound to one host and index.
	 */
	public static Runnable create( ColorFragment host, int index ){
		return new ColorCursorRunnable( host, index );
	}

	@Override
	public void run(){
		host.updateColorCursor( index );
	}

	private final ColorFragment host;
	private final int index;
}
