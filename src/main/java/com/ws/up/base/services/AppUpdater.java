package com.ws.up.base.services;

import android.app.AlertDialog;
import android.util.Log;

import com.ws.up.config.SysConfig;

import java.util.Date;

/**
 * AppUpdater; the update action is ignored for the X-Light channel.
 */
public class AppUpdater {
	
	private final static String tag = AppUpdater.class.getSimpleName();
	
	/**
	 * Language used by the app update service
	 */
	private final static String[] languages = { "en", "chs" };
	
	static {
		// Throwing in a static initializer makes class loading fail with
		// ExceptionInInitializerError, so the array must stay two entries long.
		if (languages.length != 2)
			throw new IllegalArgumentException("AppUpdater's language must same to UIConfig.lang");
	}
	
	private Date lastUpdateCheck = new Date(0);
	private Date lastUpdateTime = new Date(0);
	private Date lastShown = new Date(0);
	
	private boolean checkingUpdate = false;
	/**
	 * The URL is built once at construction from SysConfig.updateInfo, so later reassignments are
	 * not picked up.
	 */
	private String updateUrl = "http://" + SysConfig.updateInfo.toString();
	private boolean xLightChannel = false;
	
	private AlertDialog dialog = null;
	
	@Deprecated
	public AppUpdater() {
	}
	
	public AppUpdater(boolean xLight) {
		xLightChannel = xLight;
	}
	
	/**
	 * Logs that the update action is ignored.
	 */
	public void ignoreUpdate() {
		Log.e(tag, "Ignored update action for X-Light channel because SDK will auto update apk...");
	}
	
}
