/*
 * The service's initial listener. It inherits every empty PlayListener hook, so all events are
 * dropped.
 */
package com.ws.up.ui.service;

class DefaultPlayListener extends MusicPlayService.PlayListener
{
    final MusicPlayService service;

    DefaultPlayListener(MusicPlayService musicplayservice)
    {
        service = musicplayservice;
    }
}
