/*
 * Registered in onCreate as the player's completion callback. After a 100 ms pause it tells the
 * listener the track ended, turns off the visualizer and asks the service for the next track
 * according to the loop mode.
 */
package com.ws.up.ui.service;

import android.media.MediaPlayer;

import com.ws.up.frame.CoreData;

class PlaybackCompletionListener
        implements android.media.MediaPlayer.OnCompletionListener
{
    final MusicPlayService service;

    PlaybackCompletionListener(MusicPlayService musicplayservice)
    {
        service = musicplayservice;
    }

    @Override
    public void onCompletion(MediaPlayer mediaplayer)
    {
        try
        {
            // An interrupt only cuts the pause short; it is reported, and the track change still
            // goes ahead.
            Thread.sleep(100L);
        }
        catch (InterruptedException interruptedexception)
        {
            CoreData.pushErrorReport(interruptedexception);
        }

        service.listener.onTrackEnded();
        if (null != service.visualizer)
            service.visualizer.setEnabled(false);
        service.playNext();
    }
}
