package com.ws.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CallbackDispatcherTest
{
    @Test
    public void postReachesEveryListenerOfTheMomentEvenWhenOneRemovesItself()
    {
        final CallbackDispatcher dispatcher = new CallbackDispatcher();
        final List<String> calls = new ArrayList<String>();
        dispatcher.add("once");
        dispatcher.add("always");
        CallbackDispatcher.Callback<String> callback = new CallbackDispatcher.ICallbackAction<String>()
        {
            @Override
            public void execute(String listener)
            {
                calls.add(listener);
                if(listener.equals("once"))
                    dispatcher.remove(listener);
            }
        };

        dispatcher.post(callback);
        dispatcher.post(callback);
        assertEquals("[once, always, always]", calls.toString());

        dispatcher.clear();
        dispatcher.post(callback);
        assertEquals(3, calls.size());
    }
}
