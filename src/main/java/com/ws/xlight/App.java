/*
 * Logs creation, then initializes the SDK entry point with this application and a null second
 * argument at process start.
 */
package com.ws.xlight;

import android.app.Application;
import android.util.Log;

import com.ws.sdk.SdkEntry;

public class App extends Application {
    private static final String TAG = App.class.getCanonicalName();

    @Override
    public void onCreate() {


        Log.i(TAG, "onCreate!");

        super.onCreate();

        SdkEntry.init(this, null);
    }
}
