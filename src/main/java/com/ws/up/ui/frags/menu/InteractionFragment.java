/*
 * Shows four interaction entries and opens each in ContainerActivity, passing a fragment_id extra
 * that selects the hosted screen. onCreateView inflates the layout, makes this fragment the click
 * handler of each image and registers a one-shot layout listener on the root. That listener,
 * InteractionLayoutListener, hands each image to bottomLayoutListener after the first layout, so
 * the images must be bound before it fires.
 */
package com.ws.up.ui.frags.menu;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ws.up.R;
import com.ws.up.ui.activity.ContainerActivity;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.frags.BaseFragment;

public class InteractionFragment extends BaseFragment implements View.OnClickListener {

    ImageView bounceImage, babyLoveImage, heartBeatImage, shakeImage;
    View rootView = null;
    /**
     * Both listeners are built with the fragment and kept as fields, because
     * InteractionLayoutListener reads bottomLayoutListener and the four image fields through this
     * fragment.
     */
    View.OnLayoutChangeListener layoutListener = new InteractionLayoutListener(this);
    View.OnLayoutChangeListener bottomLayoutListener = new InteractionImageLayoutListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false: the container only supplies layout parameters, and the fragment
        // system attaches the returned view.
        rootView = inflater.inflate(R.layout.frag_interaction, container, false);

        bounceImage = (ImageView) rootView.findViewById(R.id.img_frag_interaction_bounce);
        babyLoveImage = (ImageView) rootView.findViewById(R.id.img_frag_interaction_baby_love_color);
        heartBeatImage = (ImageView) rootView.findViewById(R.id.img_frag_interaction_heart_beat);
        shakeImage = (ImageView) rootView.findViewById(R.id.img_frag_interaction_shake);

        bounceImage.setOnClickListener(this);
        babyLoveImage.setOnClickListener(this);
        heartBeatImage.setOnClickListener(this);
        shakeImage.setOnClickListener(this);
        // Registered after the images are bound, so the first layout pass finds every image field
        // set.
        rootView.addOnLayoutChangeListener(layoutListener);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // The press animation starts for every clicked view, before the id decides where to go.
        Animator animator = UiHelper.ViewAnimator.playDefault(v);
        animator.start();
        // Each matched image opens the same activity and differs only in the fragment_id extra; an
        // unmatched id starts nothing.
        int vid = v.getId();

        if (vid == R.id.img_frag_interaction_bounce) {
            Intent intent = new Intent(getActivity(), ContainerActivity.class);
            intent.putExtra("fragment_id", 8);
            startActivity(intent);
        } else if (vid == R.id.img_frag_interaction_baby_love_color) {
            Intent intent = new Intent(getActivity(), ContainerActivity.class);
            intent.putExtra("fragment_id", 10);
            startActivity(intent);
        } else if (vid == R.id.img_frag_interaction_heart_beat) {
            Intent intent = new Intent(getActivity(), ContainerActivity.class);
            intent.putExtra("fragment_id", 11);
            startActivity(intent);
        } else if (vid == R.id.img_frag_interaction_shake) {
            Intent intent = new Intent(getActivity(), ContainerActivity.class);
            intent.putExtra("fragment_id", 1);
            startActivity(intent);
        }
    }
}
