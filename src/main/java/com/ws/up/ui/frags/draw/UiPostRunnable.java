/*
 * Runs from the task queue scheduled in DrawPhotoFragment.onResume. It hands ClickRunnable to the
 * UI thread, since onClick touches views.
 */
package com.ws.up.ui.frags.draw;

class UiPostRunnable implements Runnable
{
    UiPostRunnable(final DrawPhotoFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        // runOnUiThread moves the simulated tap onto the UI thread.
        owner.getActivity().runOnUiThread(new ClickRunnable(this));
    }

    final DrawPhotoFragment owner;
}
