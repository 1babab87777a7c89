/*
 * Orders MusicInfo objects by path using String.compareTo, which is case-sensitive.
 * refreshPlaylist uses it so that tracks with equal paths sit next to each other and can be
 * removed.
 */
package com.ws.up.ui.service;

import java.util.Comparator;

class PathComparator
        implements Comparator
{
    final MusicPlayService service;

    PathComparator(MusicPlayService musicplayservice)
    {
        service = musicplayservice;
    }

    @Override
    public int compare(Object o,
                       Object o1)
    {
        return comparePath((MusicInfo) o, (MusicInfo) o1);
    }

    public int comparePath(MusicInfo l1,
                           MusicInfo l2)
    {
        return l1.path.compareTo(l2.path);
    }
}
