/*
 * Replaces any waiting dialog with an invite prompt. It dismisses and clears exitDialog, then
 * shows an accept/deny dialog on CoreData.activity and stores it in shareDialog. Accept sets the
 * game client's play state; deny stops the client.
 */
package com.ws.up.ui.frags.games;

import android.app.AlertDialog;

import com.ws.up.R;
import com.ws.up.frame.CoreData;

class ShowInviteDialogTask implements Runnable
{
	final PinchBombFragment parent;
	
	ShowInviteDialogTask(PinchBombFragment parent)
	{
		this.parent = parent;
	}
	
	@Override
	public void run()
	{
		if(parent.exitDialog != null)
		{
			parent.exitDialog.dismiss();
			parent.exitDialog = null;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(CoreData.activity);
		builder.setMessage(R.string.play_with_somebody);
		builder.setPositiveButton(R.string.accept, new AcceptInviteListener(this));
		builder.setNegativeButton(R.string.deny, new DeclineInviteListener(this));
		parent.shareDialog = builder.create();
		parent.shareDialog.show();
	}
}
