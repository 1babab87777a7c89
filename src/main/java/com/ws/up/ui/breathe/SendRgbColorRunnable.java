/*
 * Runnable that calls sendRgbColor on the ColorFragment captured at creation, so the send can be
 * posted to run later.
 */
package com.ws.up.ui.breathe;

final class SendRgbColorRunnable
	implements Runnable
{
	private SendRgbColorRunnable( ColorFragment host ){
		this.host = host;
	}

	public static Runnable create( ColorFragment host ){
		return new SendRgbColorRunnable( host );
	}

	@Override
	public void run(){
		host.sendRgbColor();
	}

	private final ColorFragment host;
}
