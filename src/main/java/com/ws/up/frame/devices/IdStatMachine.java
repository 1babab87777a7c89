/*
 * Tracks a device's id synchronization as a state from 0 to 5, plus three flags (inited, join
 * requested, auth requested), all of which are saved and restored. setState walks forward from the
 * current state one step at a time. Steps 2 to 5 notify the registered StateListeners only when
 * their flag is set, and only steps 1 and 5 change the stored state. A listener such as
 * DeviceStateHandler reacts to these notifications by starting the matching sync call.
 */
package com.ws.up.frame.devices;

import android.util.Log;

import com.ws.utils.CallbackDispatcher;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;

import java.util.Map;

/**
 * A state-machine for id info synchronization.
 */
public class IdStatMachine implements ISaveRestore
{
    /**
     * Base listener with an empty callback; subclasses override onStateChanged.
     */
    public static class StateListener
    {
        public void onStateChanged(int state) {}
    }

	private static final String TAG = IdStatMachine.class.getSimpleName();

    /**
     * Current state, 0 to 5; in this class, values 2 to 4 can only come from restore.
     */
    private int state = 0;

    private boolean isInited = false;
    private boolean isJoinReq = false;
    private boolean isAuthReq = false;

    /**
     * Listeners receive notifications through posted actions; the constructor registers the first
     * one.
     */
    private CallbackDispatcher listeners = new CallbackDispatcher();

    public IdStatMachine(StateListener _listener )
    {
        listeners.add( _listener );
    }
    @Override
    public void save( Map storage )
    {
        // The keys "status", "isInited", "isJoinReq" and "isAuthReq" must match those read in
        // restore.
        ISRUtil.saveInteger( Integer.valueOf( state ),"status",storage );
        ISRUtil.saveBoolean( Boolean.valueOf( isInited ),"isInited",storage );
        ISRUtil.saveBoolean( Boolean.valueOf( isJoinReq ),"isJoinReq",storage );
        ISRUtil.saveBoolean( Boolean.valueOf( isAuthReq ),"isAuthReq",storage );
    }

    public boolean isInited( ){ return isInited; }

    /**
     * Values outside 0 to 5 are ignored; the method returns whether the state now equals the
     * requested one.
     */
    public boolean setState( int newStatus )
    {
        Log.i(TAG,"Try to setting state machine to: "+newStatus);
        if( newStatus >= 0 && newStatus < 6 )
        {
            // From state 0, setState(5) runs step 1, which sets state 1, then step 2, which only
            // notifies; targetStatus is then 3, no longer state + 1, so the loop ends and the call
            // returns false. From state 4 the same call runs step 5, sets state 5 and returns
            // true. A request at or below the current state runs no step.
            int currStatus = getState( );
            // advances one step at a time while the state follows each step
            for( int targetStatus = currStatus + 1; targetStatus == getState() + 1 && newStatus > getState(); )
            {
                switch( targetStatus++)
                {
                    case 0:
                        Log.i(TAG,"Setting state machine: 0");
                        state = 0;
                        break;
                    case 1:
                        Log.i(TAG,"Setting state machine: 1");
                        state = 1;
                        break;
                    case 2:
                        Log.i(TAG,"Setting state machine: 2");
                        // Step 2 notifies only when the inited flag is set, and does not change
                        // the state.
                        if( isInitedFlag( ) )
                            listeners.post( new CallbackDispatcher.ICallbackAction<StateListener>( )
                            {
                                public void execute( StateListener listener ){ listener.onStateChanged( 2 ); }
                            });
                        break;
                    case 3:
                        Log.i(TAG,"Setting state machine: 3");
                        // Steps 3 and 4 likewise notify on the join and auth flags without
                        // changing the state.
                        if( isJoinReq() )
                            listeners.post( new CallbackDispatcher.ICallbackAction<StateListener>( )
                            {
                                public void execute( StateListener listener ){ listener.onStateChanged( 3 ); }
                            });
                        break;
                    case 4:
                        Log.i(TAG,"Setting state machine: 4");
                        if( isAuthReq() )
                            listeners.post( new CallbackDispatcher.ICallbackAction<StateListener>( )
                            {
                                public void execute( StateListener listener ){ listener.onStateChanged( 4 ); }
                            });
                        break;
                    case 5:
                        Log.i(TAG,"Setting state machine: 5");
                        if( isInited( ) )
                            listeners.post( new CallbackDispatcher.ICallbackAction<StateListener>( )
                            {
                                public void execute( StateListener listener ){ listener.onStateChanged( 5 ); }
                            });

                        // The state is set after the optional notification, whether or not it was
                        // posted.
                        state = 5;
                        break;
                    default:
                        break;
                }
            }
        }
        return newStatus == getState( );
    }

    /**
     * Writes the same field as setInitedFlag and returns the flag given.
     */
    public boolean setInited( boolean flag )
    {
        isInited = flag;
        return flag;
    }

    /**
     * Reads the same field as isInited.
     */
    public boolean isInitedFlag(){ return isInited;}
    public boolean setInitedFlag( boolean flag )
    {
        isInited = flag;
        return flag;
    }

    public boolean isJoinReq()
    {
        return isJoinReq;
    }

    public boolean setJoinReq( boolean _join )
    {
        this.isJoinReq = _join;
        return _join;
    }

    public boolean isAuthReq()
    {
        return isAuthReq;
    }

    public boolean setAuthReq( boolean _auth )
    {
        this.isAuthReq = _auth;
        return _auth;
    }

    public final int getState(){ return state; }

    /**
     * Requests state 5; this succeeds only if the walk reaches it, for example from state 4.
     */
    public boolean activate(){ return setState( 5 ); }

    @Override
    public Object restore( Map storage )
    {
        state = ISRUtil.restoreInteger( Integer.valueOf( state ),"status",storage );
        isInited = ISRUtil.restoreBoolean( Boolean.valueOf( isInited ),"isInited",storage );
        isJoinReq = ISRUtil.restoreBoolean( Boolean.valueOf( isJoinReq ),"isJoinReq",storage );
        isAuthReq = ISRUtil.restoreBoolean( Boolean.valueOf( isAuthReq ),"isAuthReq",storage );
        return this;
    }
}
