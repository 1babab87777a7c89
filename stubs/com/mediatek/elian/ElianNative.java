/*
 * Stand-in for the vendor's native Wi-Fi provisioning library (JNI "elian" smart connection).
 * It loads no native code and sends nothing over the air: it keeps the SSID and password it was
 * handed and whether it runs, so a run or a test can read the last session.
 */
package com.mediatek.elian;

public class ElianNative {

	/** The instance that was started last, or null. */
	public static volatile ElianNative latest;

	public String ssid, password;
	public volatile boolean running;

	/** Loads the native library in the vendor's build; there is none to load here. */
	public static boolean a() {
		return true;
	}

	public int InitSmartConnection(String target, int sendV1, int sendV4) {
		return 0;
	}

	public int StartSmartConnection(String ssid, String password, String custom, byte authMode) {
		this.ssid = ssid;
		this.password = password;
		running = true;
		latest = this;
		return 0;
	}

	public int StopSmartConnection() {
		running = false;
		return 0;
	}
}
