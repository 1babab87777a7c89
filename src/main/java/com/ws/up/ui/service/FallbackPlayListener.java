/*
 * Inherits every empty PlayListener hook. setPlayListener installs it when given null, so the
 * service's listener field stays non-null.
 */
package com.ws.up.ui.service;

/**
 * 未设置播放监听器时使用的空实现
 */
class FallbackPlayListener
        extends MusicPlayService.PlayListener
{
    final MusicPlayService service;

    FallbackPlayListener(MusicPlayService musicplayservice)
    {
        service = musicplayservice;
    }
}
