package com.ws.up.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.ws.up.R;
import com.ws.up.ui.config.UIConfig;
import com.ws.up.ui.frags.menu.WelcomeFragment;

/**
 * The very 1st activity.
 */
public class LaunchActivity extends BaseActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_container);

        // Determine what fragment to open and configure...
        WelcomeFragment.setWelcomeType(0);
        // The welcome type is set to 0 before the fragment is created. Fragment 13 is the default
        // when the intent carries no "fragment_id".
        int fragmentId = getIntent().getIntExtra("fragment_id", 13);

        // Start the initial fragment transaction
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Prepare the fragment instance and show it
        Fragment currentFragment = UIConfig.FragmentFactory.create(fragmentId);

        // Place the fragment in the container
        fragmentTransaction.add(R.id.frag_placer, currentFragment);

        // Commit the transaction
        if (savedInstanceState == null)
        {
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onResume()
    {
        // The runnable is posted again on every resume. It runs on the UI thread after onResume
        // returns.
        super.onResume();

        // Handle the first run, then start the main activity
        uiHandler.post(new StartupRunnable(this));
    }

}
