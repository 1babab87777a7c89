/*
 * Shows a toast from a string resource on the application context, long or short by the flag;
 * UiHelper.showToast posts it to the main looper.
 */
package com.ws.up.ui.config;

import android.widget.Toast;

import com.ws.up.frame.CoreData;

final class IntToastTask implements Runnable {
	
	final int resId;
	final boolean longDuration;
	
	IntToastTask(int resId, final boolean longDuration) {
		this.resId = resId;
		this.longDuration = longDuration;
	}
	
	public void run() {
		Toast.makeText(CoreData.application, resId, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
