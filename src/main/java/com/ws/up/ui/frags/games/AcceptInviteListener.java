/*
 * Handles the invite dialog's accept button. It sets the game client's play state to 2 and then
 * closes the dialog.
 */
package com.ws.up.ui.frags.games;

import android.content.DialogInterface;

import com.ws.up.frame.devices.game.GameClient;

class AcceptInviteListener implements DialogInterface.OnClickListener
{
	final ShowInviteDialogTask parent;

	AcceptInviteListener(ShowInviteDialogTask parent)
	{
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		GameClient.instance.setPlayState((byte)2);
		dialog.dismiss();
	}
}
