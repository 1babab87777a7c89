/*
 * Runnable that calls the static ColorFragment.updateWhiteBulbs with the float captured at
 * creation.
 */
package com.ws.up.ui.breathe;

final class FloatRunnable
	implements Runnable
{
	private FloatRunnable( float value ){
		this.value = value;
	}

	public static Runnable create( float value ){
		return new FloatRunnable( value );
	}

	@Override
	public void run(){
		ColorFragment.updateWhiteBulbs( value );
	}

	private final float value;
}
