package com.ws.up.ui.activity;

import android.content.Intent;

import com.ws.up.frame.CoreData;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.frags.menu.WelcomeFragment;

/**
 * Runnable initiated from the Launch activity
 */
class StartupRunnable implements Runnable
{

    /** The launch activity under work */
    final LaunchActivity activity;

    /**
     * Construct a new instance with an 'activity' under work.
     * @param activity The launch activity to work with.
     */
    StartupRunnable(LaunchActivity activity)
    {
        // Kept so the runnable can start the next activity from it.
        this.activity = activity;
    }

    @Override
    public void run()
    {
        // MainActivity is started in both cases, first, so that on a first run the welcome
        // fragment 13 (type 1) opens on top of it; the database is then flushed.
        activity.startActivity(new Intent(this.activity,MainActivity.class));

        if(CoreData.getInstance().sysConfig.shouldShowWelcomePage())
        {
            CoreData.getInstance().sysConfig.setWelcomePageDisplayed(true);

            WelcomeFragment.setWelcomeType(1);

            // Open the welcome fragment
            UiHelper.openFragment(13);

            // Flush data to the DB
            CoreData.getInstance().dbManager.save();
        }
    }

}
