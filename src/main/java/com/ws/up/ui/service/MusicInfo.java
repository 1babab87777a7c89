/*
 * A plain track record. PlaybackPreparedListener sets playing on the track it starts and clears it
 * on the previous one.
 */
package com.ws.up.ui.service;

public class MusicInfo
{
    public boolean playing = false;
    public String title;
    public String artist;
    public String album;
    public String path;
}
