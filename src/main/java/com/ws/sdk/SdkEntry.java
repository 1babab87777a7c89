/*
 * Holds process-wide SDK state and runs start-up. init stores the config and sets up the
 * main-thread and UI helpers. It chains an exception-logging handler, then brings CoreData through
 * statuses 0 to 3. A counter kept in the default SharedPreferences records failed starts, and the
 * database is reset once it reaches three. init is synchronized and guarded by a flag, so it does
 * its work at most once after a success. A run that throws leaves the flag false, so the next call
 * tries again.
 */
package com.ws.sdk;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ws.commons.util.MainThread;
import com.ws.sdk.api.IDeviceManager;
import com.ws.sdk.impl.DeviceApiImpl;
import com.ws.up.config.DBManager;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.config.UiHelper;

public class SdkEntry {
    static final String TAG = SdkEntry.class.getSimpleName();

    private static InitConfig config = new InitConfig();
    private static boolean initialized = false;
    public static InitCallback initCallback;

    private static IDeviceManager deviceApi = new DeviceApiImpl();

    public static InitConfig getConfig() {
        return config;
    }

    public synchronized static void init(Application app, InitConfig config) {

        if (initialized) return;

        // A null config keeps whatever InitConfig is already held, which is the all-defaults
        // instance unless an earlier call replaced it.
        if (config != null) {
            SdkEntry.config = config;
        }

        MainThread.init();

        //===================================================================
        // UI configuration
        UiHelper.init(app);
        //===================================================================

        //===================================================================
        // Exception handling
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A failed init can run again, and the default handler may then already be an
        // ExceptionLogHandler. This check keeps it from being wrapped a second time, which would
        // log and report each crash twice.
        if (!(oldHandler instanceof ExceptionLogHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionLogHandler(oldHandler));
        }
        //===================================================================

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);


        // The count is read before the try so that the finally block can write it back. On success
        // it is written back unchanged.
        int failedTimes = sp.getInt("initAppFailedTimes", 0);

        try {

            CoreData.application = app;

            // With custom SDK disabled, the server is forced through setCustomServer, which sets
            // channel index 3 and this product name.
            if (!SdkEntry.config.customSdkEnabled) {
                setCustomServer("deprecated_custom_sdk");
            }

            Log.w("CoreData.core", "onCreate start called in thread:" + Thread.currentThread().getName());
            CoreData core = CoreData.getInstance();
            Log.w("CoreData.core", "onCreate end called in thread:" + Thread.currentThread().getName());
            // Statuses are set strictly in the order 0, 1, 2, 3. Per the logs these are power-on,
            // init, start serving and resume. A throw at any step skips the rest and goes to the
            // catch.
            core.setStatus(0);
            Log.w(TAG, "CoreDate PowerOn succ!");
            core.setStatus(1);
            Log.w(TAG, "CoreDate Init succ!");
            core.setStatus(2);
            Log.w(TAG, "CoreDate StartServing succ!");
            core.setStatus(3);
            Log.w(TAG, "CoreDate Resume succ!");
        } catch (Throwable t) {
            Log.e(TAG, "App init failed when onCreate()! ");

            failedTimes++;
            // Example: a stored count of 2 becomes 3 on this failure, which reaches the limit and
            // resets DBManager before the error is reported.
            if (failedTimes >= 3) {
                // init failed 3 times, reset the DBManager
                Log.w(TAG, "CoreDate Init() failed for too many times, prepare to Reset DBManager, exception: " + t);
                new DBManager().reset();
            }
            CoreData.pushErrorReport(t);

            // Rethrown so the caller sees the failure. The finally block still saves the new count
            // first, and initialized stays false.
            throw t;
        } finally {
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt("initAppFailedTimes", failedTimes).apply();
        }

        // Reached only when every step in the try finished without throwing.
        initialized = true;
    }

    /**
     * A null name leaves both settings untouched. Otherwise the channel index is set to 3 and the
     * name is stored as the product name.
     */
    public static void setCustomServer(String server){
        if (server == null) return;

        SysConfig.UpdateInfo.channelIndex = 3;
        SysConfig.updateInfo.productName = server;
    }

    public static IDeviceManager getDeviceApi() {
        return deviceApi;
    }


    public interface InitCallback {
        void onReady();
    }

    /**
     * Start-up options. Of these flags, init itself reads only customSdkEnabled.
     */
    public static class InitConfig {
        public boolean debugMode = false;
        public boolean enableLogging = true;
        public boolean customSdkEnabled = true;
        public boolean autoStart = true;
        public boolean bleEnabled = true;
        public boolean udpEnabled = true;
        public boolean autoScan = true;
        public boolean autoUpdate = true;
        /** Set once the stored data is restored at start-up. */
        public boolean initialized = false;
        public boolean shareEnabled = true;
        public boolean musicAllowed = true;
        public boolean elianEnabled = true;
    }
}
