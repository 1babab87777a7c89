/*
 * Reports a packet write result for a LeSendTask as a short toast, treating error code 0 as
 * success and any other value as failure.
 */
package com.ws.up.ui.frags.menu;

import com.ws.up.base.comm.CommChannel;
import com.ws.up.base.packet.Packet;
import com.ws.up.ui.config.UiHelper;

class SendResultCallback extends CommChannel.ResultCallback {

	final LeSendTask fragment;

	SendResultCallback(LeSendTask _fragment) { fragment = _fragment; }

	@Override
	public void onWritten(Packet packet, int err) {
		UiHelper.showToast(err == 0 ? "Send succ!" : "Send failed!", false);
	}
}
