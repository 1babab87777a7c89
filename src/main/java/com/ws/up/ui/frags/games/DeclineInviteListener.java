/*
 * Handles the invite dialog's deny button. It stops the game client and then closes the dialog.
 */
package com.ws.up.ui.frags.games;

import android.content.DialogInterface;

import com.ws.up.frame.devices.game.GameClient;

class DeclineInviteListener implements DialogInterface.OnClickListener
{
	final ShowInviteDialogTask parent;

	DeclineInviteListener(ShowInviteDialogTask parent)
	{
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		GameClient.instance.stop();
		dialog.dismiss();
	}
}
