/*
 * Runnable that calls sendWarmColor on the ColorFragment captured at creation, so the send can be
 * posted to run later.
 */
package com.ws.up.ui.breathe;

final class SendWarmColorRunnable
	implements Runnable
{
	private SendWarmColorRunnable( ColorFragment host ){
		this.host = host;
	}

	public static Runnable create( ColorFragment host ){
		return new SendWarmColorRunnable( host );
	}

	@Override
	public void run(){
		host.sendWarmColor();
	}

	private final ColorFragment host;
}
