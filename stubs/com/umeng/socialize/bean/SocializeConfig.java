/*
 * Stand-in for the social share SDK's config: the SSO handlers by activity request code.
 */
package com.umeng.socialize.bean;

import android.util.SparseArray;

import com.umeng.socialize.sso.a;

public class SocializeConfig {
	public final SparseArray<a> handlers = new SparseArray<a>();

	public a a(int requestCode) {
		return handlers.get(requestCode);
	}
}
