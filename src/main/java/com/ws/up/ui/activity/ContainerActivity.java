package com.ws.up.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.ws.up.R;
import com.ws.up.ui.config.UIConfig;

/**
 * Fragments container activity.<br/>
 * The fragment to show is selected by the "fragment_id" intent extra.
 */
public class ContainerActivity extends BaseActivity
{

    /** The current created/shown fragment in this container */
    Fragment currentFragment = null;

    /**
     * Forward results from the content-activities to the fragment
     * @param requestCode The request code sent by the fragment.
     * @param resultCode The result code.
     * @param data The received data (may be null)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Super gets the result first. Nothing is forwarded until onCreate has created a fragment.
        super.onActivityResult(requestCode, resultCode, data);
        if(currentFragment != null)
            currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before the fragment is placed into frag_placer. When the intent
        // has no "fragment_id" extra, fragment 1 is created.
        setContentView(R.layout.act_container);

        // Determine what fragment to open and configure...
        int fragmentId = getIntent().getIntExtra("fragment_id", 1);

        // Reuse the fragment restored by the fragment manager, if any
        if(savedInstanceState != null)
        {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.frag_placer);
            if(currentFragment != null)
                return;
        }

        // Start the initial fragment transaction
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Prepare the fragment instance and show it
        currentFragment = UIConfig.FragmentFactory.create(fragmentId);

        // Place the fragment in the container
        fragmentTransaction.add(R.id.frag_placer, currentFragment);

        // Commit the transaction
        fragmentTransaction.commit();
    }

}
