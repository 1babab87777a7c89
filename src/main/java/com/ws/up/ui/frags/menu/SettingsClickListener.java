/*
 * Handles taps on the settings entry boards. Each tap is logged and animated. Two entries set a
 * web address that is opened afterwards with an ACTION_VIEW intent through the fragment. The rest
 * act directly: opening a fragment, posting an update check or sharing the configured share
 * content.
 */
package com.ws.up.ui.frags.menu;

import android.animation.Animator;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.ws.up.R;
import com.ws.up.ui.config.ShareUtil;
import com.ws.up.ui.config.UIConfig;
import com.ws.up.ui.config.UiHelper;
import com.ws.utils.TaskPool;

class SettingsClickListener implements View.OnClickListener {
    final SettingsFragment owner;

    SettingsClickListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        // Stays null unless a web entry matched, so the intent block at the end runs only for
        // those two ids.
        Uri uri = null;

        Log.i(SettingsFragment.TAG, "onClick  v id " + v.getId());

        Animator animator = UiHelper.ViewAnimator.playDefault(v);
        animator.start();

        final int vid = v.getId();

        if (vid == R.id.online_store_entry_board) {
            Log.i(SettingsFragment.TAG, "onClick  settings_strore_lay");
            uri = Uri.parse("http://shop.vendor.example");
        } else if (vid == R.id.we_smart_web_entry) {
            Log.i(SettingsFragment.TAG, "onClick  settings_contact_lay");
            uri = Uri.parse("http://www.vendor.example/");
        } else if (vid == R.id.user_guide) {
            WelcomeFragment.setWelcomeType(1);
            UiHelper.openFragment(13);
        } else if (vid == R.id.check_update) {
            UiHelper.showToast(R.string.checking_update, false);

            // The toast shows immediately, while the update call runs later on the TaskPool queue.
            TaskPool.getQueue().post(new CheckUpdateTask(this));
        } else if (vid == R.id.faq_board) {
            UiHelper.openFragment(19);
        } else if (vid == R.id.share_app_board) {
            ShareUtil.shareWithCallback(UIConfig.shareContent, null, null);
        }

        // Ids matching no branch reach here with uri still null and do nothing beyond the log and
        // animation.
        if (uri != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            owner.startActivity(intent);
        }
    }
}
