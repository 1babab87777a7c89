/*
 * Drives the repeat and cleanup of an AnimatorSet built by UiHelper.ViewAnimator.play. The set
 * restarts after each run until repeatCount runs are done, or forever while repeatCount is
 * negative. When the runs end or the set is cancelled, the listener restores the flagged scale,
 * rotation or alpha on the view and detaches the set and its first two animator lists from it.
 */
package com.ws.up.ui.config;

import static com.ws.up.ui.config.UiHelper.ViewAnimator.ANIMATOR_ALPHA;
import static com.ws.up.ui.config.UiHelper.ViewAnimator.ANIMATOR_ROTATION;
import static com.ws.up.ui.config.UiHelper.ViewAnimator.ANIMATOR_SCALE;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.view.View;

import com.ws.up.ui.config.UiHelper.ViewAnimator.AnimatorConfig;

import java.util.LinkedList;

final class AnimationResetListener implements Animator.AnimatorListener {
	
	final AnimatorConfig params;
	final AnimatorSet set;
	final int animationFlags;
	final View target;
	final LinkedList firstAnimators;
	final LinkedList secondAnimators;
	
	private int playCount;
	private boolean cancelled;
	
	AnimationResetListener(final AnimatorConfig config, final AnimatorSet set, final int flags, final View v, LinkedList al1, LinkedList al2) {
		params = config;
		this.set = set;
		animationFlags = flags;
		target = v;
		firstAnimators = al1;
		secondAnimators = al2;
		playCount = 0;
		cancelled = false;
	}
	
	public void onAnimationStart(Animator animator) {}
	public void onAnimationRepeat(Animator animator) {}
	
	public void onAnimationEnd(Animator animator) {
		// playCount counts finished runs, so with repeatCount 3 the set restarts after runs one
		// and two and stops after the third; a cancel always takes the reset branch.
		if (!cancelled && (params.repeatCount < 0 || ++playCount < params.repeatCount)) {
			set.start();
		} else {
			// Scans the same six bits as play, so only properties that play animated are reset.
			for (int i = 0; i < 6; i++) {
				switch (animationFlags & (0x1 << i)) {
					case ANIMATOR_SCALE: {
						target.setScaleX(1f);
						target.setScaleY(1f);
						break;
					}
					case ANIMATOR_ROTATION:
						target.setRotation(0f);
						break;
					case ANIMATOR_ALPHA:
						target.setAlpha(1f);
						break;
					default:
				}
			}
			for (Animator animator2 : (LinkedList<Animator>)firstAnimators) {
				animator2.setTarget(null);
			}
			for (Animator animator2 : (LinkedList<Animator>)secondAnimators) {
				animator2.setTarget(null);
			}
			set.setTarget(null);
		}
	}
	
	public void onAnimationCancel(Animator animator) {
		cancelled = true;
		onAnimationEnd(animator);
	}
}
