/*
 * Turns accelerometer events into input for ShakeDanceFragment, with sampleTimer (120 ms) gating
 * each event. In shake mode it compares the vector length with a baseline taken from the first
 * reading, and a change of 6 or more calls onShake() when shakeTimer (500 ms) allows. Outside
 * shake mode the raw values go to handleAcceleration().
 */
package com.ws.up.ui.frags.games;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import com.ws.utils.Util;

class ShakeSensorListener implements SensorEventListener
{
	final ShakeDanceFragment parent;
	Util.Throttle shakeTimer = new Util.Throttle(500L);
	Util.Throttle sampleTimer = new Util.Throttle(120L);
	/**
	 * -100 marks that no baseline has been taken yet; a vector length is never negative, so the
	 * two cannot be confused. The baseline is kept for the listener's lifetime.
	 */
	double baseline = -100;
	
	ShakeSensorListener(ShakeDanceFragment parent)
	{
		this.parent = parent;
	}
	
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if(sampleTimer.tryAcquire())
		{
		    float[] values = event.values;
		    float x = values[0];
		    float y = values[1];
		    float z = values[2];     
		    if (parent.shakeMode)
		    {
		    	double value = Math.pow(x * x + y * y + z * z, 0.5D);
		    	// The first reading becomes the resting reference
		    	if(baseline == -100)
		    		baseline = value;
		    	Log.i(ShakeDanceFragment.TAG, "MedumValue / value / delta: 17.64 / " + value + "/"+ (baseline - value));
		        if (Math.abs(baseline - value) >= 6)
		        {
		        	if(shakeTimer.tryAcquire())
		        	    parent.onShake();
		        }
	        }
	        else
	        	parent.handleAcceleration(values);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
