package com.ws.up.ui.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.ws.up.frame.CoreData;

import java.util.List;

/**
 * General activity base class.<br/>
 * Keeps the current activity in CoreData and reports the application state on start/stop.
 */
public class BaseActivity extends FragmentActivity
{

    /** UI thread handler (this thread) */
    public Handler uiHandler = new Handler();

    /** When set, pausing this activity flushes the database */
    private boolean backgroundAllowed = false;

    /** When set, pausing this activity flushes the database */
    private boolean exitRequested = false;

    /**
     * Set whether pausing this activity should flush the database.
     * @param backgroundAllowed The new flag value
     */
    public void setBackgroundAllowed(boolean backgroundAllowed)
    {
        // Only the flag is stored; it takes effect at the next onPause.
        this.backgroundAllowed = backgroundAllowed;
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    /**
     * Mark this activity so that pausing it flushes the database.
     */
    public void requestExit()
    {
        this.exitRequested = true;
    }

    /**
     * Is this app. is running in foreground.<br/>
     * @return True if this application is the foreground.
     * @see android.app.ActivityManager.RunningAppProcessInfo
     */
    public boolean isAppForeground()
    {
        // The lookup uses the application context, so it reflects the process and not this
        // activity.
        ActivityManager activityManager =
                (ActivityManager)getApplicationContext().getSystemService(
                        Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        // getRunningAppProcesses may return null, which counts as not foreground.
        if(appProcesses == null)
            return false;
        for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
        {
            // Only a process whose name equals the package name is matched, so a process with any
            // other name never counts.
            if(appProcess.processName.equals(packageName)
                    && appProcess.importance ==
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This runs inside super-class onCreate; subclasses call setContentView after
        // super.onCreate, and the window feature has to be requested before the content view is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Cleared here and set again in onResume.
        CoreData.activity = null;
        // The database is flushed when either backgroundAllowed or exitRequested is set.
        if(!backgroundAllowed && !exitRequested)
        {
            exitRequested = false;
        }
        else
        {
            // Push all collected data to the DB now
            CoreData.getInstance().dbManager.save();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        CoreData.activity = this;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        try
        {
            // A status above 3 is mirrored as 7 - status, and every value from there up to 3 is
            // then set in turn. For example, 5 becomes 2, giving setStatus(2) and setStatus(3); 0
            // gives 0, 1, 2, 3.
            int status = CoreData.getInstance().getStatus();
            if(status > 3)
                status = 7 - status;
            while(status <= 3)
            {
                CoreData.getInstance().setStatus(status);
                ++status;
            }
        }
        catch(Throwable th)
        {
            // A failure is reported but never propagates, so the start itself goes on.
            CoreData.pushErrorReport(th);
        }
    }

    @Override
    protected void onStop()
    {
        try
        {
            // 4 is always set. 5 and 6 follow, in that order, only when no process of this package
            // is foreground. This all happens before super.onStop.
            CoreData.getInstance().setStatus(4);
            if(!isAppForeground())
            {
                CoreData.getInstance().setStatus(5);
                CoreData.getInstance().setStatus(6);
            }
        }
        catch(Throwable th)
        {
            CoreData.pushErrorReport(th);
        }

        super.onStop();
    }

}
