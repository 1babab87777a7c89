/*
 * Wraps a message so it can be posted as a Runnable that shows it through
 * UpdateResultCallbackAlt.showMessage.
 */
package com.ws.up.socket;

final class StringTaskRunnable implements Runnable
{

	private final String text;
	private StringTaskRunnable(String t) {this.text=t;}
	public static Runnable create(String t) {
		return new StringTaskRunnable(t);
	}
	@Override
	public void run()
	{
		UpdateResultCallbackAlt.showMessage(text);
	}
	
}
