/*
 * Shared stateless Runnable that calls the static ColorFragment.sendDefaultWhite; getInstance
 * always returns the same object.
 */
package com.ws.up.ui.breathe;

final class SendDefaultWhiteRunnable
	implements Runnable
{
	private SendDefaultWhiteRunnable(){
	}
	
	public static Runnable getInstance(){
		return INSTANCE;
	}
	
	@Override
	public void run(){
		ColorFragment.sendDefaultWhite();
	}

	private static final Runnable INSTANCE = new SendDefaultWhiteRunnable();
}
