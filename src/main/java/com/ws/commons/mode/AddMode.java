/*
 * Declares two add modes, ADD_NORM and ADD_DAYNIGHT, with no further behaviour.
 */
package com.ws.commons.mode;

public enum AddMode
{
  ADD_NORM,

  ADD_DAYNIGHT;
}
