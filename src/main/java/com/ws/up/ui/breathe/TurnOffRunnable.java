/*
 * Shared stateless Runnable; running it calls the static ColorFragment.turnOff, and getInstance
 * always returns the same object.
 */
package com.ws.up.ui.breathe;

final class TurnOffRunnable
	implements Runnable
{
	private TurnOffRunnable(){
	}

	public static Runnable getInstance(){
		return INSTANCE;
	}

	@Override
	public void run(){
		ColorFragment.turnOff();
	}

	private static final Runnable INSTANCE = new TurnOffRunnable();
}
