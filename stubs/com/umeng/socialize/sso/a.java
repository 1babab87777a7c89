/*
 * Stand-in for the social share SDK's SSO handler: it signs in nowhere, so an activity result
 * handed to it ends here.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

public class a {
	public void a(int requestCode, int resultCode, Intent data) {
	}
}
