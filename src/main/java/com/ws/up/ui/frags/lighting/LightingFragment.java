/*
 * Builds the music-lighting screen: six seek bars are bound by id and set from the static
 * barValues, and BarChangeListener writes values back when a drag ends. The custom-lighting and
 * advanced buttons share one ModeClickListener, which sets customMode and calls sendConfig; the
 * queued SendConfigTask then reads barValues and customMode to build the device command. Because
 * barValues is static, the settings survive view recreation and are shared by every instance.
 */
package com.ws.up.ui.frags.lighting;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.ws.up.R;
import com.ws.up.ui.frags.BaseFragment;
import com.ws.utils.TaskPool;

public class LightingFragment extends BaseFragment {

    static final String TAG = LightingFragment.class.getSimpleName();

    /**
     * These indexes line up with barValues; SendConfigTask treats 0 to 2 as red, green and blue, 3
     * as speed, 4 as cycle on and 5 as cycle off.
     */
    static final int[] barIds = {
            R.id.r_level,
            R.id.g_level,
            R.id.b_level,
            R.id.rate_level,
            R.id.sens_level,
            R.id.gradual_level,
    };

    static double[] barValues = {
            1.,
            0.5,
            0.5,
            0.5,
            0.5,
            1./255,
    };

    /*
    * elements for custom view
    * */
    private RelativeLayout customBoard;
    private LinearLayout rgbLevels;
    private LinearLayout moreLevels;
    private LinearLayout eqCustomBoard;
    private Button custLightingButton;
    private Button bgColorButton;
    Button advancedButton;

    static {
        // Keeps the two parallel arrays the same length; a mismatch makes class initialisation
        // fail.
        if (barValues.length != barIds.length) {
            throw new IllegalArgumentException("barValues's length error!");
        }
    }

    private SeekBar[] levelBars = new SeekBar[barIds.length];

    public void sendConfig() {
        // The command is built and sent later by the queued task, not inside the click handler.
        TaskPool.getQueue().post(new SendConfigTask(this));
    }

    boolean customMode = false;	// true when the advanced button was clicked
    View.OnClickListener modeListener = new ModeClickListener(this);
    SeekBar.OnSeekBarChangeListener barChangeListener = new BarChangeListener(this);

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_music_lighting, null);

        custLightingButton = (Button) view.findViewById(R.id.cust_lighting_butt);
        custLightingButton.setOnClickListener(modeListener);
        bgColorButton = (Button) view.findViewById(R.id.bg_color);
        advancedButton = (Button) view.findViewById(R.id.advanced);
        customBoard =
                                (RelativeLayout) view.findViewById(R.id.customized_board);
        rgbLevels =
                                (LinearLayout) view.findViewById(R.id.rgb_levels);
        moreLevels =
                (LinearLayout) view.findViewById(R.id.more_levels);

        advancedButton.setOnClickListener(modeListener);

        for (int i = 0; i < barIds.length; i++) {
            levelBars[i] = (SeekBar) customBoard.findViewById(barIds[i]);
            levelBars[i].setOnSeekBarChangeListener(barChangeListener);
            // Converts the stored fraction to progress, so a max of 255 and a value of 0.5 give
            // 127 after truncation.
            levelBars[i].setProgress((int) (levelBars[i].getMax() * barValues[i]));
        }

        eqCustomBoard = (LinearLayout) view.findViewById(R.id.eq_cust_board);

        return view;
    }

}
