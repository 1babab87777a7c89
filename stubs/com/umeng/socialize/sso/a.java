/*
 * Stand-in for the social share SDK's SSO handler: it keeps the activity result it is handed.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

public class a {
	public int requestCode, resultCode;
	public Intent data;

	public void a(int requestCode, int resultCode, Intent data) {
		this.requestCode = requestCode;
		this.resultCode = resultCode;
		this.data = data;
	}
}
