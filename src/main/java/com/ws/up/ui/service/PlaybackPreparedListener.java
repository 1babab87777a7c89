/*
 * Registered in onCreate as the player's prepared callback. It moves the playing flag to the track
 * at currentIndex, enables the visualizer, starts playback and reports the track change to the
 * listener.
 */
package com.ws.up.ui.service;

import android.media.MediaPlayer;

import com.ws.up.frame.CoreData;

class PlaybackPreparedListener
        implements android.media.MediaPlayer.OnPreparedListener
{
    final MusicPlayService service;

    PlaybackPreparedListener(MusicPlayService musicplayservice)
    {
        service = musicplayservice;
    }

    @Override
    public void onPrepared(MediaPlayer mediaplayer)
    {
        try
        {
            // The same 100 ms pause as on completion; an interrupt is reported and the start still
            // proceeds.
            Thread.sleep(100L);
        }
        catch (InterruptedException interruptedexception)
        {
            CoreData.pushErrorReport(interruptedexception);
        }
        if (null != service.currentMusic)
            service.currentMusic.playing = false;
        // getMusicAt returns null for an out-of-range index, so the flag is only set on a valid
        // track.
        service.currentMusic = service.getMusicAt(service.currentIndex);
        if (null != service.currentMusic)
            service.currentMusic.playing = true;
        if (null != service.visualizer)
            service.visualizer.setEnabled(true);
        mediaplayer.start();
        if (null != service.listener)
            service.listener.onTrackChanged((MusicInfo) service.playlist.get(service.currentIndex));
    }
}
