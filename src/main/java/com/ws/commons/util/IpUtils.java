package com.ws.commons.util;

/**
 * IPv4 address conversions.
 */
public class IpUtils
{
  /**
   * The 4 address bytes of an int as DhcpInfo holds it: the low byte is the first byte, so
   * 0x0201A8C0 is 192.168.1.2.
   */
  public static byte[] toBytes(int address)
  {
    return new byte[] { (byte) address, (byte) (address >>> 8), (byte) (address >>> 16), (byte) (address >>> 24) };
  }

  /**
   * "a.b.c.d" of the 4 address bytes.
   */
  public static String toIpString(byte[] address)
  {
    return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
  }
}
