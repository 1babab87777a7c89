/*
 * Handles clicks on the settings test buttons. It logs each click, plays the default press
 * animation and posts a LeSendTask with the clicked id to the TaskPool queue, so device sends run
 * there instead of in the click. The EditText given at construction is the one LeSendTask reads
 * for the message.
 */
package com.ws.up.ui.frags.menu;

import android.animation.Animator;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.ws.up.ui.config.UiHelper;
import com.ws.utils.TaskPool;

class LeTestClickListener implements View.OnClickListener {
    final SettingsFragment owner;
    final EditText textField;

    LeTestClickListener(SettingsFragment owner, EditText textField) {
        this.owner = owner;
        this.textField = textField;
    }

    @Override
    public void onClick(View v) {
        Log.i(SettingsFragment.TAG, "onClicked test lsnr");
        final int vid = v.getId();

        Animator animator = UiHelper.ViewAnimator.playDefault(v);
        animator.start();

        TaskPool.getQueue().post(new LeSendTask(this, vid));
    }
}
