/*
 * Simulates a tap on DrawPhotoFragment's add text by calling its onClick with that view, so the
 * colour is sampled and sent as if the user had tapped it.
 */
package com.ws.up.ui.frags.draw;

class ClickRunnable implements Runnable
{
    ClickRunnable(final UiPostRunnable o)
    {
        owner = o;
    }

    @Override
    public void run()
    {
        owner.owner.onClick(owner.owner.addText);
    }

    final UiPostRunnable owner;
}
