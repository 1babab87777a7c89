/*
 * Holds app-wide configuration in static fields and persists a few of them through the
 * ISaveRestore map interface. save and restore move two feature flags and the nested UpdateInfo
 * under fixed string keys via ISRUtil. UpdateInfo packs the installed package's versionCode into a
 * long and compares it with the last version stored, so the first run after an install or upgrade
 * reads as not up to date and the welcome page is due again. The instance accessors read and write
 * the shared static updateInfo, so every SysConfig instance sees the same state.
 */
package com.ws.up.config;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ws.up.frame.CoreData;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;

import java.io.File;
import java.util.Map;

public class SysConfig implements ISaveRestore
{
	//debug mode
    public static boolean debugMode = false;
    public static boolean verboseLog = false;
	
	//app UI
    public static boolean showUpdateNotice = true;

    //webs
    public static String crashReportUrl = "feedback.vendor.example/CrashReport/Android/X-Light/";
    public static String crashLogFileName = "crashes.log";
    public static String execUrl = "feedback.vendor.example/exec.php";
    public static String crashPrefix = "crash";
    public static String logSuffix = ".log";

    //actions
    public static boolean enableAutoClearReconnLe = false;
    public static boolean enableCrashUpload = false;
    public static boolean enableFeedback = false;
    public static boolean enableDisconnectWhenBackground = false; //false by default
    public static boolean keepScreenOn = true;
    public static boolean vibrateOnAlert = true;

    //Paths
	public static final String errReportsPath = "CoreData" + File.pathSeparator + "ErrReports";

    //upgrade info
    public static UpdateInfo updateInfo = new UpdateInfo();

    /**
     * Tracks the installed version against the last recorded one and builds the update-check
     * location; its private flags are set through SysConfig's accessors.
     */
    public static final class UpdateInfo implements ISaveRestore
    {
        public String productName = "Example-Brand";
        /**
         * Static, but read by the field initializers below only when an UpdateInfo is constructed,
         * so changing it affects only objects created afterward.
         */
        public static int channelIndex = 0;
        public final String serverHost = "openfileserver.vendor.example";
        /**
         * productName is initialized before this array, so the index 3 entry includes its value.
         */
        public final String[] uriPaths = {
                //channelIndex: 0
                "/Apps/Android/X-Light/",

                //channelIndex: 1
                "/Apps/Android/W-Light/",

                //channelIndex: 2
                "/Apps/Android/Smart-Light/",

                //channelIndex: 3
                "/Apps/Android/Customed-Light/" + productName + "/",

                //channelIndex: 4
                "/deprecated_uri_deprecated_uri/"
        };
        /**
         * An index outside 0 to 4 throws ArrayIndexOutOfBoundsException during construction.
         */
        public final String uriPath = uriPaths[channelIndex];
        public final String[] versionFileNames = { "x_light_ver.json", "light_ver.json" };
        /**
         * Index 0 or below picks the first file name, any positive index the second.
         */
        public final String versionFileName = versionFileNames[channelIndex <= 0 ? 0 : 1];
        public final String charset = "UTF-8";
        public long currentVersion = 0;
        public long lastVersion = 0;
        private boolean autoUpdateEnabled = false;
        private boolean upToDate = true;
        private boolean welcomePageDisplayed = false;

        public UpdateInfo()
        {
            PackageManager pm = CoreData.application.getPackageManager();
            PackageInfo info = null;
            String appName = "<ERROR>";
            long appVer = 0;
            try
            {
                info = pm.getPackageInfo(CoreData.application.getPackageName(), 0);
                appName = info.versionName;
                // If the package lookup fails, appName stays "<ERROR>" and appVer stays 0, so
                // currentVersion becomes 0.
                appVer = pm.getPackageInfo(CoreData.application.getPackageName(), 0).versionCode;
            }
            catch(PackageManager.NameNotFoundException e)
            {
                CoreData.pushErrorReport(e);
            }
            //versionCode MMmmpp is packed as major << 32 | minor << 16 | patch
            currentVersion = 0;
            // Example: versionCode 20315 gives major 2, minor 315 / 100 = 3 and patch 15, so
            // currentVersion = 8589934592 + 196608 + 15 = 8590131215.
            currentVersion += ((long)(appVer / 10000)) << 32;   //major from bit 32 up
            currentVersion += ((long)(appVer % 10000) / 100) << 16;  //minor in bits 16-31
            currentVersion += ((long)(appVer % 100));            //patch in the low bits
            Log.i("SysConfig", "Current app version: " + appName + "[" + appVer + "] ==> " + currentVersion);
            // lastVersion is still 0 here, so unless currentVersion is 0 a fresh object starts not
            // up to date and adopts currentVersion; restore later reloads lastVersion and
            // recomputes.
            updateVersionState();
        }

        public String getVersionString()
        {
            // Unpacks major by shifting 32 bits, and minor and patch from their low 8 bits;
            // 8590131215 yields "2.3.15".
            return "" + (currentVersion >> 32) + "." + ((currentVersion >> 16) & 0xFF) + "." + (currentVersion & 0xFF);
        }

        @Override
        public void save(Map settings)
        {
            // These keys must match the ones restore reads exactly.
            ISRUtil.saveLong(Long.valueOf(lastVersion), "lastVer", settings);
            ISRUtil.saveBoolean(Boolean.valueOf(welcomePageDisplayed), "welcomePageDisped", settings);
        }

        @Override
        public Object restore(Map settings)
        {
            // Each call passes the field's current value together with the key that save writes.
            lastVersion = ISRUtil.restoreLong(Long.valueOf(lastVersion), "lastVer", settings);
            welcomePageDisplayed = ISRUtil.restoreBoolean(Boolean.valueOf(welcomePageDisplayed), "welcomePageDisped", settings);
            // If the stored version equals currentVersion, upToDate is true and the welcome flag
            // is kept; otherwise upToDate is false, the welcome flag is cleared, and lastVersion
            // moves to currentVersion so the next save records the new version.
            updateVersionState();
            return this;
        }

        private void updateVersionState()
        {
            // Must be computed before lastVersion is overwritten below, or it would always be
            // true.
            upToDate = (lastVersion == currentVersion);
            if(lastVersion != currentVersion)
            {
                welcomePageDisplayed = false;
                lastVersion = currentVersion;
            }
        }

        public boolean isUpToDate()
        {
            return upToDate;
        }

        @Override
        public String toString()
        {
            // Joins host, path and file name directly, with no scheme or separators added.
            return serverHost + uriPath + versionFileName;
        }

    }

    @Override
    public void save(Map settings)
    {
        ISRUtil.saveBoolean(Boolean.valueOf(enableAutoClearReconnLe), "ENABLE_AUTO_CLEAR_RECONN_LE", settings);
        ISRUtil.saveBoolean(Boolean.valueOf(enableDisconnectWhenBackground), "ENABLE_DISCONNECT_WHEN_BACKGROUND", settings);
        // UpdateInfo is stored as a nested entry under its own key instead of flattening its
        // fields into this map.
        ISRUtil.saveSaveRestore(updateInfo, "updateInfo", settings);
    }

    public void setUpToDate(boolean isUpToDate)
    {
        // Overrides the computed flag only until updateVersionState next runs, in a constructor or
        // in restore.
        updateInfo.upToDate = isUpToDate;
    }

    public boolean isUpToDate()
    {
        return updateInfo.isUpToDate();
    }

    @Override
    public Object restore(Map settings)
    {

        enableAutoClearReconnLe = ISRUtil.restoreBoolean(Boolean.valueOf(enableAutoClearReconnLe), "ENABLE_AUTO_CLEAR_RECONN_LE", settings);
        enableDisconnectWhenBackground = ISRUtil.restoreBoolean(Boolean.valueOf(enableDisconnectWhenBackground), "ENABLE_DISCONNECT_WHEN_BACKGROUND", settings);
        // The restored object is cast back and replaces the shared static field.
        updateInfo = (UpdateInfo)ISRUtil.restoreSaveRestore(updateInfo, "updateInfo", settings);
        return this;
    }

    public void setAutoUpdateEnabled(boolean state)
    {
        updateInfo.autoUpdateEnabled = state;
    }

    public boolean isAutoUpdateEnabled()
    {
        return updateInfo.autoUpdateEnabled;
    }

    public void setWelcomePageDisplayed(boolean state)
    {
        updateInfo.welcomePageDisplayed = state;
    }

    public boolean shouldShowWelcomePage()
    {
        return !updateInfo.welcomePageDisplayed;
    }

    /**
     * True once the core has been started up to status 3.
     */
    public boolean isReady()
    {
        return CoreData.getInstance().getStatus() == 3;
    }
}
