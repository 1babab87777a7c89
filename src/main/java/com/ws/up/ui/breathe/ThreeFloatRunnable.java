/*
 * Runnable that keeps three floats from creation and passes them, in the same order, to the static
 * ColorFragment.showBrightness; the argument order in create decides which parameter each value
 * reaches.
 */
package com.ws.up.ui.breathe;

final class ThreeFloatRunnable
	implements Runnable
{
	private ThreeFloatRunnable( float valueA, float valueB, float valueC ){
		this.valueA = valueA;
		this.valueB = valueB;
		this.valueC = valueC;
	}

	public static Runnable create( float valueA, float valueB, float valueC ){
		return new ThreeFloatRunnable( valueA, valueB, valueC );
	}

	@Override
	public void run(){
		ColorFragment.showBrightness( valueA, valueB, valueC );
	}

	private final float valueA;
	private final float valueB;
	private final float valueC;
}
