/*
 * An accelerometer screen with two modes that the two mini images toggle through shakeMode.
 * ShakeSensorListener is registered in onStart() and removed in onStop(). In shake mode it calls
 * onShake() on a strong jolt; otherwise it hands raw readings to handleAcceleration(). onShake()
 * vibrates, animates the center image and picks a new random value that RandomColorPushTask sends
 * to the first device group. handleAcceleration() posts the absolute axis values to ColorUpdater
 * on the task queue.
 */
package com.ws.up.ui.frags.games;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ws.up.R;
import com.ws.up.ui.config.UiHelper.ViewAnimator;
import com.ws.up.ui.config.UiHelper.ViewAnimator.AnimatorConfig;
import com.ws.utils.TaskPool;

public class ShakeDanceFragment extends Fragment implements View.OnClickListener
{
	protected static final String TAG = ShakeDanceFragment.class.getSimpleName();
	ImageView centerImage, shakeMiniImage, danceMiniImage;
	TextView actionTitle;
	Vibrator vibrator;
	SensorManager sensorManager;
	/**
	 * Starts false, so readings go to handleAcceleration() until the shake image is tapped.
	 */
	boolean shakeMode = false;
	/**
	 * A single instance, so onStop() unregisters the same object that onStart() registered.
	 */
	private SensorEventListener sensorListener = new ShakeSensorListener(this);
	
	public void onShake()
	{
		Log.i(TAG, "Shaked!");
		if(vibrator != null)
			vibrator.vibrate(200);
		ViewAnimator.play(centerImage, 35, new AnimatorConfig().setDurationScale(0.382F)).start();
		// Pick a new random value clearly apart from the previous one
		double rnd = Math.random();
		// Accepts only a gap of 0.3 to 0.7 from the previous value. For example, from 0.1 only
		// values in 0.4..0.8 pass.
		while((Math.abs(lastRandom - rnd) < 0.3D) || Math.abs(lastRandom - rnd) > 0.7D)
			rnd = Math.random();
		// RandomColorPushTask reads this field when it runs, so a later shake can replace the
		// value before an earlier post executes.
		lastRandom = rnd;
		TaskPool.getQueue().post(new RandomColorPushTask(this));
	}
	
	 @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) 
	 {
		 View view = inflater.inflate(R.layout.frag_shake_dance, container, false);
		 centerImage = (ImageView)view.findViewById(R.id.center_image);
		 shakeMiniImage = (ImageView)view.findViewById(R.id.img_shake_mini);
		 shakeMiniImage.setOnClickListener(this);
		 danceMiniImage = (ImageView)view.findViewById(R.id.img_dance_mini);
		 danceMiniImage.setOnClickListener(this);
		 actionTitle = (TextView)view.findViewById(R.id.action_title);
		 // Either service may be null; onShake() and onStop() check before using them.
		 sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
		 vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		 return view;
	 }
	 
    public void handleAcceleration(final float[] values)
    {
		// Absolute values drop direction, so X = -3 and X = 3 reach ColorUpdater as the same
		// input.
		float x = Math.abs(values[0]);
		float y = Math.abs(values[1]);
		float z = Math.abs(values[2]);
		Log.i(TAG, "Acceleration of Gravity, X = " + x + " Y = " + y + " Z = " + z);				
		TaskPool.getQueue().post(new ColorUpdater(this, x, y, z));
    }
	
	 
	 @Override
	public void onStart()
	{
		 super.onStart();
		 Log.i(TAG,"Start shake...");
		 // Pairs with unregisterListener in onStop(). Readings arrive at game rate, and the listener
		 // thins them with its own 120 ms throttle.
		 if (sensorManager != null)
         {//注册监听器   
             sensorManager.registerListener(sensorListener
                     , sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
                     SensorManager.SENSOR_DELAY_GAME);
         }
	}

	/**
	 * Starts at 0, so the first shake picks a value between 0.3 and 0.7.
	 */
	double lastRandom = 0;

	@Override
	public void onStop()
	{
		Log.i(TAG, "Stop shake...");
    	if (sensorManager != null) 
    	{//取消监听器 	
            sensorManager.unregisterListener(sensorListener);
    	}
    	if(vibrator != null)
    		vibrator.cancel();
 		super.onStop();
	}
	
	@Override
	public void onClick(View view)
	{
		// Both images run the default tap animation, but tapping the mode that is already active
		// changes nothing else.
		if(view != null)
		{
			ViewAnimator.playDefault(view).start();
			int id = view.getId();
			if(id == R.id.img_shake_mini)
			{
				if (!shakeMode)
	             {
	                 this.shakeMiniImage.setImageResource(R.drawable.shake_mini_pic_enable);
	                 this.danceMiniImage.setImageResource(R.drawable.dance_mini_pic_disable);
	                 this.centerImage.setImageResource(R.drawable.shake_main_pic);
	                 shakeMode = true;
	             }
			}
			else if(id == R.id.img_dance_mini)
			{
				if (shakeMode)
	             {
					 this.shakeMiniImage.setImageResource(R.drawable.shake_mini_pic_disable);
					 this.danceMiniImage.setImageResource(R.drawable.dance_mini_pic_enable);
					 this.centerImage.setImageResource(R.drawable.dance_main_pic);
	                 shakeMode = false;
	             }
			
			}
		}
		
		
	}
}
