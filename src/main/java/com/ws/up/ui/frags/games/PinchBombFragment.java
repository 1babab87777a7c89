package com.ws.up.ui.frags.games;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ws.up.R;
import com.ws.up.frame.devices.game.GameClient;
import com.ws.up.ui.config.ShareUtil;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.frags.ShareFragment;
import com.ws.utils.TaskPool;

import java.util.Locale;

/**
 * The pinch-bomb game fragment, also listening to pinch game events.
 */
public class PinchBombFragment extends ShareFragment implements View.OnClickListener, GameClient.GameListener {
    static final String TAG = PinchBombFragment.class.getSimpleName();

    /** The IDs of the DENG images */
    private static final int[] dengIds = {
            R.id.deng0,
            R.id.deng1,
            R.id.deng2,
            R.id.deng3,
            R.id.deng4,
            R.id.deng5
    };
    /** The IDs of the balancing beams for DENGs */
    private static final int[] dengWeibaIds = {
            R.id.deng_weiba0,
            R.id.deng_weiba1,
            R.id.deng_weiba2,
            R.id.deng_weiba3,
            R.id.deng_weiba4,
            R.id.deng_weiba5
    };
    /** The IDs of the DENG ground layouts */
    private static final int[] dengGroundIds = {
            R.id.deng_ground_0,
            R.id.deng_ground_1,
            R.id.deng_ground_2,
            R.id.deng_ground_3,
            R.id.deng_ground_4,
            R.id.deng_ground_5
    };

    /** The close button on top-right of the screen */
    ImageView closeButton;
    /** The barrel view */
    ImageView barrelView;
    /** The monkey view */
    ImageView monkeyView;
    /** The DENG ground view */
    RelativeLayout dengGround;
    /** The hits counter board */
    LinearLayout hitsBoard;
    /** The background of time-board */
    LinearLayout timeBoard;
    /** The score */
    TextView hitsScore;
    /** The time-board */
    TextView restTime;
    /** The barrel origin */
    Point barrelOrigin;
    /** To show hint */
    boolean showHint = true;
    /** The DENG images */
    ImageView[] dengImages = new ImageView[dengIds.length];
    /** The beams of DENGs */
    ImageView[] dengWeibaImages = new ImageView[dengIds.length];
    /**
     * One ground layout per DENG. All slot arrays are sized by dengIds.length, so the three ID
     * tables must stay the same length.
     */
    RelativeLayout[] dengGroundLayouts = new RelativeLayout[dengIds.length];
    /** The UI handler */
    Handler handler3 = new Handler();
    /** The bomb animator */
    ObjectAnimator animator = null;
    /** The start time */
    long startTime = 0L;
    /** The hit count */
    int hitCount = 0;
    /** The worker task */
    private Runnable countdownTask = new CountdownStarter(this);
    /** The flag indicating whether user can start game */
    boolean canStart = true;
    Runnable finishRunnable = new LayoutPositionTask(this);
    /** The exit dialog */
    AlertDialog exitDialog = null;
    /** The share dialogue */
    AlertDialog shareDialog = null;

    /** Start game */
    final void startGame() {
        // startTime 0 means no game is running, so the first hit begins one. After that, the
        // countdown task runs at once on the calling thread.
        if (0 == this.startTime) this.beginCountdown();
        else this.countdownTask.run();
    }

    /** Start the countdown */
    private synchronized void beginCountdown() {
        // canStart is cleared here and set again only by EnableFlagTask, so no new game can begin
        // before that task runs.
        if (0 == this.startTime && this.canStart) {
            this.canStart = false;
            this.startTime = System.currentTimeMillis();
            this.hitCount = 0;
            TaskPool.getQueue().schedule(this.countdownTask, 1000L, 0L);
            this.hitsScore.setText("0");
            this.restTime.setText("30S");
        }
    }

    /** Exit */
    void finishActivity(View button) {
        this.getActivity().finish();
    }

    /** End the ongoing game */
    synchronized void endGame(boolean goexit) {
        // The first call zeroes startTime, so any later call does nothing.
        if (0 != this.startTime) {
            long delta_t = System.currentTimeMillis() - this.startTime;
            this.startTime = 0;
            TaskPool.getQueue().remove(this.countdownTask);
            this.restTime.setText("0S");
            Log.i(TAG, "canStart: " + this.canStart);
            Runnable xc = new EnableFlagTask(this);
            String[] string_values = this.getActivity().getResources().getStringArray(R.array.pinch_bomb_designation);
            // Shares only after a game has run past 30 s. The title is picked at random from the
            // designation array.
            if (!this.canStart && delta_t > 30000) {
                ShareUtil.shareWithCallback(String.format(Locale.getDefault(), UiHelper.getStringRes(R.string.pinch_bomb_share_msg), this.hitCount, null == string_values ? "" : string_values[(int) (Math.random() * string_values.length)]), null, new RunnableCallback(this, xc));
            }
            // When exiting, the flag task runs now instead of waiting for the share callback.
            if (goexit) xc.run();
        }
    }

    /** Do not call super */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_pinch_bomb, null);
        this.closeButton = v.findViewById(R.id.x);
        this.closeButton.setOnClickListener(PinchClickListener.create(this));
        this.barrelView = v.findViewById(R.id.barrel);
        this.barrelView.setX((v.getWidth() / 2) - this.barrelView.getWidth());
        this.barrelView.setY((float) (v.getHeight() * 19.0 / 20.0 - this.barrelView.getHeight()));
        this.dengGround = v.findViewById(R.id.deng_ground);
        this.hitsBoard = v.findViewById(R.id.hits_board);
        this.timeBoard = v.findViewById(R.id.time_board);
        this.hitsScore = v.findViewById(R.id.hits_score);
        this.restTime = v.findViewById(R.id.rest_time);
        this.monkeyView = v.findViewById(R.id.monkey);
        for (int i = 0; i < dengIds.length; i++) {
            this.dengImages[i] = v.findViewById(dengIds[i]);
            this.dengWeibaImages[i] = v.findViewById(dengWeibaIds[i]);
            this.dengWeibaImages[i].setVisibility(View.INVISIBLE);
            this.dengGroundLayouts[i] = v.findViewById(dengGroundIds[i]);
            // A slot whose image is not found in the layout gets no touch listener.
            if (null != this.dengImages[i]) this.dengImages[i].setOnTouchListener((new BarrelTouchListener(this, i)));
        }
        //attach a layout change listener
        RelativeLayout rl = v.findViewById(R.id.detect_view_change);
        rl.addOnLayoutChangeListener(new DetectLayoutListener(this));
        return v;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onPinch(byte x, byte y) {
        Log.i(TAG, "onPinchActionPinch");
        // Roughly 90% of plays use monkey_0 and 10% use monkey_1.
        UiHelper.playSound(Math.random() > 0.1 ? R.raw.monkey_0 : R.raw.monkey_1);
    }

    @Override
    public void onBound() {
        // All three GameClient callbacks pass their dialog work through runOnUiThread, whichever
        // thread calls them.
        this.getActivity().runOnUiThread(new ShowWaitingDialogTask(this));
    }

    @Override
    public void onPeerPlaying() {
        this.getActivity().runOnUiThread(new DismissDialogTask(this));
    }

    @Override
    public void onRequestBound() {
        this.getActivity().runOnUiThread(new ShowInviteDialogTask(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Offers the two-phone game: binds through the game server; its events come back here.
        GameClient.instance.start(this, (byte) 1);
    }

    @Override
    public void onStop() {
        // Stopping always ends the game with exit, so the start flag is restored even when nothing
        // is shared.
        this.endGame(true);
        // The game client started on resume stops with the screen, so it no longer calls it back.
        GameClient.instance.stop();
        super.onStop();
    }

}
