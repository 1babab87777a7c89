/*
 * Stand-in for the social share SDK's service (only the members ShareFragment calls, under the
 * names it calls them by). a() gives the service's config, which holds the SSO handlers.
 */
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SocializeConfig;

public class UMSocialService {
	private final SocializeConfig config = new SocializeConfig();

	public SocializeConfig a() {
		return config;
	}
}
