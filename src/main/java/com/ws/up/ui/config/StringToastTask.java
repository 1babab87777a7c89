/*
 * Shows a toast with the given text on the application context, long or short by the flag;
 * UiHelper.showToast posts it to the main looper.
 */
package com.ws.up.ui.config;

import android.widget.Toast;

import com.ws.up.frame.CoreData;

final class StringToastTask implements Runnable {

	final String text;
	final boolean longDuration;

	StringToastTask(String text, final boolean longDuration) {
		this.text = text;
		this.longDuration = longDuration;
	}

	public void run() {
		Toast.makeText(CoreData.application, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
