/*
 * Shows a colour picker and two columns of fixed-hue blocks, and sends the chosen colour to the
 * device group. Picker changes arrive through PickerChangeListener and block taps through
 * BlockClickListener. Both call applyColor, which posts a ColorApplyTask to the task queue. The
 * picker's hue and brightness are saved into the shared UI config on pause. On resume,
 * PickerSyncTask restores them after the view is posted to.
 */
package com.ws.up.ui.frags.draw;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ws.up.frame.CoreData;
import com.ws.up.R;
import com.ws.up.ui.activity.MainActivity;
import com.ws.up.ui.frags.BaseFragment;
import com.ws.up.ui.view.ColorPickerView;
import com.ws.up.ui.view.SimpleColorPicker;
import com.ws.utils.Util;
import com.ws.utils.TaskPool;

public class ColorDrawFragment extends BaseFragment implements View.OnClickListener
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.frag_color_draw, container, false);
        getActivity().getWindow().getWindowManager();
        // The picker is created in code and added to this layout, centred and filling it.
        pickerLayout = (RelativeLayout) view.findViewById(R.id.color_draw_picker);
        final RelativeLayout.LayoutParams lp_content = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp_content.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp_content.addRule(RelativeLayout.CENTER_VERTICAL);

        colorPicker = new SimpleColorPicker(getActivity(), null, 0);
        // Registers the listener that forwards each picker change to applyColor.
        colorPicker.notifier.add(new PickerChangeListener(this));
        colorPicker.setMode(0);
        pickerLayout.addView(colorPicker, lp_content);

        final LinearLayout colorBlockListL = (LinearLayout) view.findViewById(R.id.color_block_list1);
        final LinearLayout colorBlockListR = (LinearLayout) view.findViewById(R.id.color_block_list2);

        // This image is only a template: each block copies its layout params, and the template is
        // then hidden.
        final ImageView initImg = (ImageView) view.findViewById(R.id.color_block);
        final BlockClickListener bl = new BlockClickListener(this);

        // 14 hue blocks, alternating between the two columns
        for (int i = 0; i < 14; i++)
        {
            // Hue step is 360/14 ≈ 25.7 degrees, so block i=3 gets about 77.1 degrees.
            // BlockClickListener computes the same hue back from the id.
            final float h = (float) (360.0 / 14 * (i % 14));

            // Even indices go to the left column and odd ones to the right, so each column holds 7
            // blocks.
            final LinearLayout list = (i % 2 == 0 ? colorBlockListL : colorBlockListR);
            final ImageView block = (ImageView) inflater.inflate(R.layout.image_view_layout, list, false);

            block.setBackgroundColor(Color.HSVToColor(new float[]{h, 1, 1}));
            // Ids start at 1 rather than 0, and BlockClickListener subtracts 1 to recover i.
            block.setId(i + 1);
            block.setLayoutParams(initImg.getLayoutParams());
            block.setOnClickListener(bl);
            list.addView(block);
        }

        initImg.setVisibility(View.GONE);

        return view;
    }

    /**
     * Called from both the picker and the blocks. The all flag decides whether the throttle
     * applies and which session mode ColorApplyTask uses.
     */
    public void applyColor(final Util.UIColor c, final boolean all)
    {
        Log.i("ColorDrawFragment", "Color changed: " + c);
        // Whole-colour changes are always posted. Other changes are posted only when
        // throttle.tryAcquire() passes.
        if (all || throttle.tryAcquire())
        {
            throttle.tryAcquire();
            TaskPool.getQueue().post(new ColorApplyTask(this, c, all));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Posting to the view defers restoring the picker until the view's message queue runs it,
        // rather than doing it during onResume.
        getView().post(new PickerSyncTask(this));
    }

    @Override
    public void onPause()
    {
        // Saves hue from the picker angle (for example 180 degrees becomes 0.5) and brightness
        // from the line percent. Saturation is always stored as 1.0, so PickerSyncTask restores
        // the radius at 1.0.
        CoreData.getInstance().uiConfig.lastRGB =
                new Util.UIColor(colorPicker.getAngel() / 360.0, 1.0, colorPicker.getLinePercent());

        super.onPause();
    }

    @Override
    public void onClick(final View v)
    {
        Log.d("ColorDrawFragment", "onClick" + v.getId());

        // Only the back image is handled: it starts MainActivity. Other ids only log.
        if (v.getId() == R.id.color_draw_back_img)
        {
            Log.i("ColorDrawFragment", "onClick  color_draw_back_img");
            final Intent intent = new Intent();
            intent.setClass(getActivity().getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Gates the posting of non-whole-colour changes in applyColor.
     */
    private final Util.Throttle throttle = new Util.Throttle(120L);
    private RelativeLayout pickerLayout;
    SimpleColorPicker colorPicker;
    private ColorPickerView colorWheel;
}
