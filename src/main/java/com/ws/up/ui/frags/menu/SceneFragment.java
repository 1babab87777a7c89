/*
 * Shows six scene entries and routes a tap on each to a fragment id opened through UiHelper.
 * onCreateView makes this fragment the click handler of every image and registers
 * groupLayoutListener on the root. After the first layout, groupLayoutListener passes each image
 * once to sceneLayoutListener. onClick maps the view id to a fragment id, where -1 means no screen
 * and shows a wait-for-development toast instead.
 */
package com.ws.up.ui.frags.menu;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ws.sdk.SdkEntry;
import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.frags.BaseFragment;

public class SceneFragment extends BaseFragment implements View.OnClickListener {
    ImageView breatheImage, dayNightImage, musicImage, timingImage, groupImage, sceneImage;
    View rootView = null;

    /**
     * Applied to each image by SceneLayoutListener, which reads this field and the image fields
     * through the fragment.
     */
    final View.OnLayoutChangeListener sceneLayoutListener = new SceneImageLayoutListener(this);
    /**
     * Holds the SceneLayoutListener registered on the root view, which removes itself after its
     * first call.
     */
    View.OnLayoutChangeListener groupLayoutListener = new SceneLayoutListener(this);

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_scene, container, false);

        breatheImage = (ImageView) rootView.findViewById(R.id.img_frag_scene_breathe);
        dayNightImage = (ImageView) rootView.findViewById(R.id.img_frag_scene_day_night);
        musicImage = (ImageView) rootView.findViewById(R.id.img_frag_scene_music);
        timingImage = (ImageView) rootView.findViewById(R.id.img_frag_scene_timing);
        groupImage = (ImageView) rootView.findViewById(R.id.img_frag_group);
        sceneImage = (ImageView) rootView.findViewById(R.id.img_frag_scene);

        breatheImage.setOnClickListener(this);
        dayNightImage.setOnClickListener(this);
        musicImage.setOnClickListener(this);
        timingImage.setOnClickListener(this);
        groupImage.setOnClickListener(this);
        sceneImage.setOnClickListener(this);
        // Registered only after all six images are bound, so the first layout finds them set.
        rootView.addOnLayoutChangeListener(groupLayoutListener);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        Animator animator = UiHelper.ViewAnimator.playDefault(v);
        animator.start();

        // -1 is the no-screen marker. It stays when no id matches and is set explicitly for
        // img_frag_scene; both cases end in the toast below.
        int fid = -1;

        int vid = v.getId();

        if (vid == R.id.img_frag_scene_breathe) {
            fid = 22;
        } else if (vid == R.id.img_frag_scene_day_night) {
            fid = 5;
        } else if (vid == R.id.img_frag_scene_music) {
            // When the SDK config forbids music, the tap opens nothing and shows no toast. It only
            // calls initCallback's onReady if a callback is set.
            if (!SdkEntry.getConfig().musicAllowed) {
                if (SdkEntry.initCallback != null) SdkEntry.initCallback.onReady();
                return;
            }
            fid = 2;
        } else if (vid == R.id.img_frag_scene_timing) {
            fid = 3;
        } else if (vid == R.id.img_frag_group) {
            fid = 6;
        } else if (vid == R.id.img_frag_scene) {
            fid = -1;
        }

        // Example: the day-night image sets 5 and opens that fragment, while the scene image
        // leaves -1 and only toasts.
        if (fid != -1) {
            UiHelper.openFragment(fid);
        } else {
            UiHelper.showToast(R.string.wait_for_develop, false);
        }
    }
}
