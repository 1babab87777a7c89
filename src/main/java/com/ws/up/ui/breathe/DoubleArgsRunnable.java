/*
 * Runnable that keeps two doubles from creation and passes them, in order, to the static
 * ColorFragment.blendRgbWhite; it needs no fragment instance.
 */
package com.ws.up.ui.breathe;

final class DoubleArgsRunnable
	implements Runnable
{
	private DoubleArgsRunnable( double valueA, double valueB ){
		this.valueA = valueA;
		this.valueB = valueB;
	}

	public static Runnable create( double valueA, double valueB ){
		return new DoubleArgsRunnable( valueA, valueB );
	}

	@Override
	public void run(){
		ColorFragment.blendRgbWhite( valueA, valueB );
	}

	private final double valueA;
	private final double valueB;
}
