/*
 * One UI-thread step of the bubble animation. It places and launches bubbles from the shared
 * ColorFragment.bubbleViews ring. The host's step and bubbleIndex are advanced as it goes, and the
 * ticker supplies the slot counter and the throttle.
 */
package com.ws.up.ui.breathe;

import android.view.View;
import android.widget.ImageView;

import com.ws.up.ui.config.UiHelper;

class IconAnimator implements Runnable {
	IconAnimator(AnimationTicker tick) {
		this.ticker = tick;
	}
	
	final AnimationTicker ticker;
	
	@Override
	public void run() {
		// Ticks that the throttle refuses do nothing.
		if (ticker.timer.tryAcquire()) {
			// bubbleIndex walks the static view ring and wraps at its length, and empty slots are
			// skipped while step still counts.
			while (ticker.host.step < ticker.host.bubbleSize) {
				ticker.host.bubbleIndex++;
				ticker.host.bubbleIndex %= ColorFragment.bubbleViews.length;
				ImageView _iv = ColorFragment.bubbleViews[ticker.host.bubbleIndex];
				
				if (_iv != null) {
					int _d = ticker.host.bubbleGround.getHeight() + _iv.getHeight();
					
					if (_iv.getVisibility() != View.VISIBLE) {
						_iv.setVisibility(View.VISIBLE);
					}
					
					float _ratio = (ticker.host.step + 1) / ticker.host.bubbleSize;
					
					// place the bubble in one of the horizontal slots with some random jitter, then float it up
					_iv.setY(_d * _ratio);
					_iv.setX((float)((ticker.host.bubbleGround.getWidth() - _iv.getWidth() * 0.5) * ticker.counter.nextSlot() / ticker.counter.slotCount() +
							(ticker.host.bubbleGround.getWidth() / ticker.counter.slotCount() - _iv.getWidth() * 0.5) * Math.random()));
					_iv.animate()
						.setDuration((int)((_ratio + 0.5) * (UiHelper.getScreenSizeDp().y / 60)) * 1000)
						.y(-_d).start();
				}
				
				ticker.host.step++;
			}
			// This leaves step at bubbleSize - 1. With bubbleSize 5, the loop above ends at 5 and
			// this drops step to 4, so each later accepted tick launches one more bubble.
			while (ticker.host.step >= ticker.host.bubbleSize) {
				ticker.host.step--;
			}
		}
	}
}
