/*
 * A roar meter. startDetecting() runs an audio level meter for up to ten seconds, and onLevel()
 * maps each level onto 0..100. As the peak rises, it bursts up to 16 bubbles, one for each 6.25
 * points. stopDetecting() ends the run and, unless interrupted, shares a message with the peak
 * counted in bubbles. While the fragment is resumed, a repeating watcher pushes currentValue to
 * the first device group. onPause cancels the watcher and saves the meter threshold, which the
 * next onCreateView restores.
 */
package com.ws.up.ui.frags.games;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.config.ShareUtil;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.frags.ShareFragment;
import com.ws.utils.TaskPool;
import com.ws.utils.meter.AudioLevelMeter;
import com.ws.utils.meter.NeedleView;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class RoarFragment extends ShareFragment implements AudioLevelMeter.Listener
{
	private final static String TAG = RoarFragment.class.getSimpleName();	
	Button startButton;
	TextView valueText;
	private NeedleView needleView;
	RelativeLayout dialLayout;
	private ImageView dialRing;
	private AudioLevelMeter roarMeter;
	/**
	 * Sixteen bubbles, each standing for 100/16 = 6.25 points of the peak.
	 */
	ImageView bubbleViews[] = new ImageView[16];
	ImageView backgroundImage;
	private GridView bubbleGrid;
	/**
	 * Written by onLevel() and read by the UI runnable and the brightness watcher.
	 * startDetecting() resets it to 0.
	 */
	double currentValue = 100;
	double peakValue = 0;
	Handler handler = new Handler();
	private final long detectTimeoutMs = 10000;
	/**
	 * Gates start and stop, so repeated taps or stops act only once per run.
	 */
	AtomicBoolean detecting = new AtomicBoolean(false);
	
	/**
	 * Rechecks elapsed time on the UI thread, so a callback left over from an earlier run sees
	 * less than ten seconds since the newer start and does nothing.
	 */
	private Runnable timeoutCheck = new Runnable()
	{
		@Override
		public void run()
		{
			getActivity().runOnUiThread(new Runnable() 
			{
				@Override
				public void run()
				{
					if(System.currentTimeMillis() - startTime >= detectTimeoutMs)
					stopDetecting(false);
				}
			});
		}
	};
	
	/**
	 * Set at each start. Both the countdown and timeoutCheck measure from it.
	 */
	long startTime = 0;
	final void startDetecting()
	{
		if(!detecting.get())
		{
			detecting.set(true);
			startButton.setText(R.string.detecting);
			valueText.setText("0");
			dialRing.setRotation(0);
			// Ticks each second while detecting and shows the seconds left. For example, 3.4 s in
			// gives sec 3, so the button shows 7.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if(detecting.get())
					{
						int sec = (int)((System.currentTimeMillis() - startTime) / 1000L);
						startButton.setText(UiHelper.getStringRes(R.string.detecting) + " (" + (detectTimeoutMs / 1000L - sec) + ")");
						handler.postDelayed(this, 1000);
					}
				}
			}, 1000);
			for(ImageView view : bubbleViews)
				view.setImageResource(R.drawable.roar_bubble);
			// The countdown's first tick is 1 s away, so it already reads this value.
			startTime = System.currentTimeMillis();
			roarMeter.start();
			handler.postDelayed(timeoutCheck, detectTimeoutMs);
			// Zeroing the peak lets onLevel() burst bubbles again starting from the first one.
			currentValue = peakValue = 0;
		}
	}
	
	private void stopDetecting(boolean interrupted)
	{		
		// The guard makes a second stop do nothing; onPause() calls this even when no run is active.
		if(detecting.get())
		{
			startButton.setEnabled(true);
			startButton.setText(R.string.start);
			detecting.set(false);
			roarMeter.stop();
			if(needleView != null)
				needleView.setAngle(0);
			valueText.setText("0");
			if(!interrupted)
			{
				// Peak in bubbles: a peak of 50 gives (int)(50 / 100 * 16) = 8.
				String msg = String.format(Locale.getDefault(), UiHelper.getStringRes(R.string.roar_share_msg), (int)((peakValue / 100D * 16)));
				ShareUtil.shareWithCallback(msg, null, null);
			}
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{ 
		View view = inflater.inflate(R.layout.frag_roar, null);
		backgroundImage = (ImageView)view.findViewById(R.id.bg);
		startButton = (Button)view.findViewById(R.id.start_butt);
		startButton.setOnClickListener(new StartButtonListener(this));
		dialLayout = (RelativeLayout)view.findViewById(R.id.dail);
		dialLayout.setVisibility(View.INVISIBLE);
		roarMeter = new AudioLevelMeter();
		roarMeter.setListener(this);
		// A threshold saved by onPause() restores the meter's calibration; 0 or less keeps the meter's
		// own value.
		int startMax = CoreData.getInstance().uiConfig.machineMaxAudioVolume;
		Log.i(TAG, "start max is:" + startMax);		
		if(startMax > 0)
			roarMeter.setThreshold(startMax);
		dialRing = (ImageView)view.findViewById(R.id.dail_bg);
		dialRing.setPivotY(dialLayout.getHeight()); 
		dialRing.setPivotX(dialLayout.getWidth() / 2); 
		valueText = (TextView)view.findViewById(R.id.db_value);
		bubbleGrid = (GridView)view.findViewById(R.id.bubbles);
		// Each bubble is its own inflated view. It is reset to roar_bubble at each start and
		// swapped for a burst animation as the peak climbs.
		for(int i = 0; i < bubbleViews.length; i++)
		{
			bubbleViews[i] = (ImageView)inflater.inflate(R.layout.image_view_layout, null);
			bubbleViews[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		bubbleGrid.setVisibility(View.VISIBLE);
		bubbleGrid.setAdapter(new BubbleAdapter(this));
		RelativeLayout testView = (RelativeLayout)view.findViewById(R.id.test_view_change);
		testView.addOnLayoutChangeListener(new DialLayoutListener(this));
		setActivityFlag(true);
		return view;
	}
	
	/**
	 * RoarLayoutTask reveals the dial and places it over the background.
	 */
	Runnable layoutUpdater = new RoarLayoutTask(this);

	@Override
	public void onPeak(double peak)
	{
	}

	private Runnable valueWatcher = new RoarValueWatcher(this);
	
	@Override
	public void onLevel(double level)
	{
		// Only levels above the threshold count, stretched onto 0..100
		double ratioF = 0.6;
		double scaled;
		if(level > ratioF)
			scaled = (level - ratioF) / (1.0 - ratioF) * 1.1;
		else
			scaled = 0;
		// Level 0.8 gives scaled (0.2 / 0.4) * 1.1 = 0.55, and 0.55^4 * 100 ≈ 9.2. Level 1.0 gives
		// 1.1^4 * 100 ≈ 146, which the clamp below cuts to 100.
		currentValue = Math.pow(scaled, 4) * 100;
		
		if(currentValue < 0)
			currentValue = 0;
			
		if(currentValue > 100)
			currentValue = 100;
		
		if(needleView != null)
			needleView.setAngle(level * 180);
		Log.i(TAG, "onFrameRead: " + currentValue + " / " + peakValue);
			
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				valueText.setText(((int)currentValue) + "");
				synchronized (this)
				{
					if(currentValue > peakValue)
					{
						double oldPeak = peakValue;
						peakValue = currentValue;
						int index = 0;
						// Bursts only the bubbles between the old and new peak. For example, a
						// rise from 25 to 50 bursts indexes 4 to 7.
						for(int i = (int)(oldPeak / 100D * 16); i < (int)(peakValue / 100D * 16); i++)
						{
							final int ind = i;
							// Staggers the bursts by 180 ms each, so a big jump plays in sequence.
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									bubbleViews[ind].setImageResource(R.drawable.roar_bubble_burst);
									AnimationDrawable drawable = (AnimationDrawable)bubbleViews[ind].getDrawable();
									if(drawable != null)
										drawable.start();
								}
							}, index++ * 180);
						}
					}
				}
			}
		});
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
		// The brightness watcher keeps repeating until onPause() cancels it.
		TaskPool.getQueue().schedule(valueWatcher, 120L, 200L);
	}
	
	@Override
	public void onPause()
	{
		// An interrupted stop ends the meter without sharing.
		stopDetecting(true);
		TaskPool.getQueue().remove(valueWatcher);
		// Cancels any pending timeout so it cannot fire while the fragment is paused.
		handler.removeCallbacks(timeoutCheck);
		// onCreateView reads this back to calibrate the next meter.
		CoreData.getInstance().uiConfig.machineMaxAudioVolume = (int)roarMeter.getThreshold();
		Log.i(TAG, "new max is:" + CoreData.getInstance().uiConfig.machineMaxAudioVolume);		
		super.onPause();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
}
