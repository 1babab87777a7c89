package com.ws.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A listener list. post(callback) hands every listener registered at that moment to the callback;
 * it runs over a copy, so a listener may add or remove listeners while it is called.
 */
public class CallbackDispatcher
{
    /**
     * Called once for each listener.
     */
    public interface Callback<T>
    {
        void dispatch(T listener);
    }

    /**
     * A Callback whose work is written in execute.
     */
    public static abstract class ICallbackAction<T> implements Callback<T>
    {
        public abstract void execute(T listener);

        @Override
        public void dispatch(T listener)
        {
            execute(listener);
        }
    }

    private final List<Object> listeners = new ArrayList<Object>();


    public void add(Object listener)
    {
        synchronized(listeners)
        {
            if(!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void remove(Object listener)
    {
        synchronized(listeners)
        {
            listeners.remove(listener);
        }
    }

    public void clear()
    {
        synchronized(listeners)
        {
            listeners.clear();
        }
    }

    @SuppressWarnings("unchecked")
    public void post(Callback callback)
    {
        Object[] snapshot;
        synchronized(listeners)
        {
            snapshot = listeners.toArray();
        }
        for(Object listener : snapshot)
            callback.dispatch(listener);
    }
}
