/*
 * Runs when a session's wait ends: if the session is still pending, it is removed and its callback
 * gets the original request with status 1. If a reply has already removed the session, nothing
 * happens.
 */
package com.ws.up.frame.devices;

class SessionTimeoutTask implements Runnable
{
    final int sessionId;
    final BaseDevice device;

    SessionTimeoutTask( BaseDevice _cntxt, int _session )
    {
        device = _cntxt;
        sessionId = _session;

    }
    @Override
    public void run()
    {
        BaseDevice.PendingSession pd = null;
        synchronized
        (device.pendingSessions)
        {
            pd = (BaseDevice.PendingSession )device.pendingSessions.remove( sessionId );
            // still pending: report a timeout
            if (pd != null && pd.callback != null) {
                // This callback runs while the pendingSessions lock is held.
                pd.callback.onRead(pd.request, 1);
            }
        }
    }
}
