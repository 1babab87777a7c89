/*
 * Measures heart rate from a live camera preview. startDetecting adds a HeartBeatView wired to
 * HeartCallback and schedules a 20-second timeout and a once-a-second countdown on handler2.
 * stopDetecting clears the flag, removes the preview and resets the labels. For a run that was not
 * cancelled, it also offers to share the averaged BPM. The callback and the runnables read
 * detecting and startTime before they act, and pausing always stops as cancelled.
 */
package com.ws.up.ui.frags.games;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ws.up.R;
import com.ws.up.ui.config.ShareUtil;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.frags.ShareFragment;
import com.ws.utils.camera.HeartBeatView;
import com.ws.utils.stats.RollingAverage;

import java.util.Locale;

/** The fragment to detect heart beat */
public class HeartFragment extends ShareFragment {
    static final String TAG = HeartFragment.class.getSimpleName();
    /** The container for Camera preview */
    private FrameLayout cameraContainer;
    /** The heart image view */
    ImageView heartImage;
    /** The START button */
    Button startButton;
    /** The BPM view */
    TextView bpmText;
    /** Finger tip view */
    TextView fingerTipText;
    /** The BPM averager */
    RollingAverage bpmAverager = new RollingAverage(10);
    /** The UI handler */
    Handler handler2 = new Handler();
    /** The heart callback */
    HeartBeatView.HeartBeatListener heartListener = new HeartCallback(this);
    /** Indicating whether we're detecting heart beats now */
    boolean detecting = false;
    /** The detection start time */
    long startTime = 0L;
    /** The heart view - the live camera preview */
    private HeartBeatView heartView = null;

    /** Start detection */
    final synchronized void startDetecting() {
        // The flag is set first, so the callbacks and runnables treat the run as live.
        this.detecting = true;
        // Cleared so that readings from an earlier run don't enter this run's average.
        this.bpmAverager.reset();
        this.startTime = System.currentTimeMillis();
        this.startButton.setText(R.string.detecting);
        this.bpmText.setText(R.string.detecting);
        // stopDetecting nulls the preview, so each new run builds a fresh view; -1 is MATCH_PARENT
        // for both width and height.
        if (null == this.heartView) {
            this.cameraContainer.removeAllViews();
            this.heartView = new HeartBeatView(this.getActivity());
            this.heartView.setOnHeartBeatListener(this.heartListener);
            this.cameraContainer.addView(this.heartView, -1, -1);
        }
        // HeartTimeoutRunnable also requires more than 19 s since startTime, so a timeout left
        // over from an earlier run is ignored: a run started at 10 s is still going when the first
        // run's timeout fires at 20 s, only 10 s into it.
        this.handler2.postDelayed(new HeartTimeoutRunnable(this), 20000);
        this.handler2.postDelayed(new CountdownRunnable(this), 1000);
    }

    /**
     * Stop detection.
     * @param cancelled if this is canceled.
     */
    synchronized void stopDetecting(boolean cancelled) {
        this.detecting = false;
        // A startTime of zero means no run is active; cancelled runs, such as on pause, skip the
        // share prompt.
        if (0 != this.startTime && !cancelled) {
            Log.e("theheart", "time spent:" + (System.currentTimeMillis() - this.startTime));
            // The rolling average of the last 10 readings is truncated to an int before it is
            // formatted into the share message.
            ShareUtil.shareWithCallback(String.format(Locale.getDefault(), UiHelper.getStringRes(R.string.heart_feel_share_msg), (int) this.bpmAverager.average()), null, null);
        }
        // Zero is the "no run" marker that the check above reads.
        this.startTime = 0L;
        if (null != this.heartView) {
            this.cameraContainer.removeAllViews();
            this.heartView = null;
        }
        this.startButton.setText(R.string.start);
        this.bpmText.setText(R.string.heart_beat_bmp);
    }

    @SuppressWarnings("ConstantConditions")
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, which is why InflateParams is suppressed.
        View v = inflater.inflate(R.layout.frag_heart_feel, null);
        this.bpmText = (TextView) v.findViewById(R.id.bpm_text);
        this.fingerTipText = (TextView) v.findViewById(R.id.print_finger_tip);
        // Hidden until onFingerLost reports that the finger has left the camera.
        this.fingerTipText.setVisibility(View.INVISIBLE);
        this.startButton = (Button) v.findViewById(R.id.start_butt);
        this.startButton.setOnClickListener(new HeartButtonListener(this));
        this.heartImage = (ImageView) v.findViewById(R.id.red_heart);
        this.cameraContainer = (FrameLayout) v.findViewById(R.id.camera_container);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stopping as cancelled removes the camera preview and shows no share prompt; a new run
        // starts only from the button.
        this.stopDetecting(true);
        super.onPause();
    }
}
