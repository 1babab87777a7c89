/*
 * One shared, stateless Runnable that calls UpdateResultCallbackAlt.showUpdateSuccess, so callers
 * can post it without allocating.
 */
package com.ws.up.socket;

final class ZTaskRunnable implements Runnable
{
	private static final ZTaskRunnable INSTANCE=new ZTaskRunnable();
	private ZTaskRunnable() {}
	public static Runnable getInstance() {return INSTANCE;}
	@Override
	public void run()
	{
		UpdateResultCallbackAlt.showUpdateSuccess();
	}
	
}
