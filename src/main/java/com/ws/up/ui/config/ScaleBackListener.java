/*
 * Runs when the grow step of UiHelper.bounce ends: it starts two 150 ms animators that take the
 * view's scaleX and scaleY from 1.2 back to 1.
 */
package com.ws.up.ui.config;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

final class ScaleBackListener extends AnimatorListenerAdapter {
	
	final View view;
	
	ScaleBackListener(final View view) {
		this.view = view;
	}
	
	@Override
	public void onAnimationEnd(Animator arg0) {
		ObjectAnimator x = ObjectAnimator.ofFloat(view, "scaleX", 1.2f,  1f);
		ObjectAnimator y = ObjectAnimator.ofFloat(view, "scaleY", 1.2f,  1f);
		x.setDuration(150);
		y.setDuration(150);
		x.start();
		y.start();
	}
}
