/*
 * Holds a share service obtained by a fixed key; each activity result is looked up on it by
 * request code, and a non-null result receives the request code, result code and intent.
 */
package com.ws.up.ui.frags;

import android.content.Intent;

import com.umeng.socialize.controller.UMSocialService;

public class ShareFragment extends BaseFragment {
    final UMSocialService shareService = com.umeng.socialize.controller.a_2.a("com.umeng.share");

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        com.umeng.socialize.sso.a ssoHandler = shareService.a().a(requestCode);
        if (ssoHandler != null) {
            ssoHandler.a(requestCode, resultCode, data);
        }
    }
}
