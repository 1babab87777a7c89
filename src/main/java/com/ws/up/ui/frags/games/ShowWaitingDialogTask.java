/*
 * Shows a waiting-for-other-users dialog and keeps it in exitDialog. While one is held, repeat
 * runs do nothing until DismissDialogTask or ShowInviteDialogTask clears it.
 */
package com.ws.up.ui.frags.games;

import android.app.AlertDialog;

import com.ws.up.R;
import com.ws.up.frame.CoreData;

class ShowWaitingDialogTask implements Runnable
{
	final PinchBombFragment parent;
	
	ShowWaitingDialogTask(PinchBombFragment parent)
	{
		this.parent = parent;
	}
	
	@Override
	public void run()
	{
		if(parent.exitDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(CoreData.activity);
			parent.exitDialog = builder.setMessage(R.string.waiting_for_other_users).create();
			parent.exitDialog.show();
		}
	}
}
