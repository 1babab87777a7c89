/*
 * Receives heart-rate events from the camera preview and drives HeartFragment's UI. Each BPM
 * reading updates the text and feeds the rolling average. At most once per 500 ms the throttle
 * also lets a reading pulse the heart image and post a light breath. A stable reading ends
 * detection through HeartStopRunnable, and a lost finger shows the fingertip hint again.
 */
package com.ws.up.ui.frags.games;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;
import com.ws.utils.camera.HeartBeatView;

/** The heart beats listener */
class HeartCallback implements HeartBeatView.HeartBeatListener {
    final HeartFragment owner;
    Animation.AnimationListener listener;
    ScaleAnimation shrinkAnimation;
    ScaleAnimation growAnimation;
    Util.Throttle throttle;

    HeartCallback(HeartFragment owner) {
        this.owner = owner;
        this.listener = new PulseAnimationListener(this);
        // A pulse is two scale animations about the view's centre: grow from 1x to 2x over 400 ms,
        // whose listener then starts this shrink back over 300 ms.
        this.shrinkAnimation = new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.growAnimation = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.growAnimation.setDuration(400);
        this.growAnimation.setAnimationListener(this.listener);
        this.shrinkAnimation.setDuration(300);
        this.throttle = new Util.Throttle(500);
    }

    @Override
    public void onBpmStable() {
        // The stop runs through handler2's queue rather than inside this callback.
        this.owner.handler2.post(new HeartStopRunnable(this));
    }

    @Override
    public void onBpm(int bpm) {
        this.owner.fingerTipText.setVisibility(View.INVISIBLE);
        // For the first 5 s of a run the text shows the detecting label with the value; after that
        // it shows "n BPM".
        if (System.currentTimeMillis() - this.owner.startTime >= 5000) {
            this.owner.bpmText.setText(Integer.toString(bpm) + " BPM");
        } else {
            this.owner.bpmText.setText(UiHelper.getStringRes(R.string.heart_beat_detecting) + ": " + bpm);
        }
        // Every reading enters the average, including readings the throttle blocks from animating.
        this.owner.bpmAverager.push(bpm);
        Log.i(HeartFragment.TAG, "Pushed new BPM: " + bpm + " avg: " + this.owner.bpmAverager.average());
        if (this.throttle.tryAcquire()) {
            Log.i(HeartFragment.TAG, "Start to animate G/B-heart and send breath to lights!");
            this.owner.heartImage.startAnimation(this.growAnimation);
            TaskPool.getQueue().post(new BreathRunnable(this, bpm));
        }
    }

    @Override
    public void onFingerLost() {
        this.owner.fingerTipText.setVisibility(View.VISIBLE);
    }
}
