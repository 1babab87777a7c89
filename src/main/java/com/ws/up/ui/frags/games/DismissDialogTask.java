/*
 * Closes the dialog held in exitDialog, if any, and clears the field so repeat runs do nothing.
 */
package com.ws.up.ui.frags.games;

class DismissDialogTask implements Runnable
{
	final PinchBombFragment parent;
	
	DismissDialogTask(PinchBombFragment parent)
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
	}
}
