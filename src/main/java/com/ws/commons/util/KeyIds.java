package com.ws.commons.util;

/**
 * Key ids: the 4 ASCII characters of a key name, big-endian, so "UAK1" is 0x55414B31.
 */
public class KeyIds
{
  public static int toKeyId(String name)
  {
    int id = 0;
    for(int i = 0; i < 4; i++)
      id = (id << 8) | (name.charAt(i) & 0xFF);
    return id;
  }
}
