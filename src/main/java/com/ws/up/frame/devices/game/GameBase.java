/*
 * Empty class with no members; GameClient keeps a field of this type.
 */
package com.ws.up.frame.devices.game;

public class GameBase {

}
