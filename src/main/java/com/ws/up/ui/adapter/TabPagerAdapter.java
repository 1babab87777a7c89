/*
 * Supplies the pages of a fragment-backed tab pager. getItem builds a new fragment for positions 0
 * to 3. getCount reports the size of the list passed to the constructor. Only the list's size is
 * used here; its contents are never read.
 */
package com.ws.up.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ws.up.ui.breathe.ColorFragment;
import com.ws.up.ui.frags.BaseFragment;
import com.ws.up.ui.frags.menu.InteractionFragment;
import com.ws.up.ui.frags.menu.SceneFragment;
import com.ws.up.ui.frags.menu.SettingsFragment;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter{

    private ArrayList fragments;

    public TabPagerAdapter(FragmentManager fm, ArrayList fragments){
        super(fm);
        this.fragments = fragments;
    }

    // Creates the fragment shown for the given tab.
    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 3 map to ColorFragment, InteractionFragment, SceneFragment and
        // SettingsFragment. Any other position leaves this null, and null is returned as is. For
        // example, a five-entry list makes getCount return 5, and asking for position 4 returns
        // null.
        BaseFragment item = null;
        switch (position) {
            case 0:
                item = new ColorFragment();
                break;
            case 1:
                item = new InteractionFragment();
                break;
            case 2:
                item = new SceneFragment();
                break;
            case 3:
                item = new SettingsFragment();
                break;
        }
        return item;
    }

    // Number of tabs.
    @Override
    public int getCount() {
        // Taken from the constructor's list, not from the four cases handled in getItem.
        return this.fragments.size();
    }
}
