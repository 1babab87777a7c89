/*
 * Runnable that calls resetGrayLevel on the ColorFragment it was created for, so the reset can be
 * posted to run later.
 */
package com.ws.up.ui.breathe;

final class ResetGrayLevelRunnable
	implements Runnable
{
	private ResetGrayLevelRunnable( ColorFragment host ){
		this.host = host;
	}

	public static Runnable create( ColorFragment host ){
		return new ResetGrayLevelRunnable( host );
	}

	@Override
	public void run(){
		host.resetGrayLevel();
	}

	private final ColorFragment host;
}
