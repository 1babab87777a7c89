/*
 * Resolves a device id and key id to an AES key and IV, then builds an AES/CBC/NoPadding cipher
 * whose key has a sequence number mixed in. getKey returns the shared DEFAULT_KEY for "UAK1", or
 * for "LLK1" takes key bytes from the key block that CoreData holds for that device; other ids
 * give null. Callers fetch a Key first, then call createCipher with it for each sequence number.
 */
package com.ws.commons.util;

import android.util.Log;

import com.ws.commons.proto.binary.Proto;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.utils.ByteUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 各种密钥生成和存储的类。
 */
public class AesKeys
{
  private static final String TAG = AesKeys.class.getSimpleName();

  /** UAK keyId */
  public static final int UAK_ID = KeyIds.toKeyId("UAK1");

  public static final int GLK_ID = KeyIds.toKeyId("GLK0");

  /**
   * UAK默认密钥。
   */
  public static final Key DEFAULT_KEY = new Key(new byte[16] /* placeholder key */,
                                                new byte[]{(byte) 0x00, (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07, (byte) 0x08, (byte) 0x09, (byte) 0x0a, (byte) 0x0b, (byte) 0x0c, (byte) 0x0d, (byte) 0x0e, (byte) 0x0f});
  static
  {
    DEFAULT_KEY.status = Key.Status.VALID;
  }

  /**
   * 获取keyId对应的密钥。
   * @param ip 密钥对应的ID
   * @param keyId key id
   * @return 密钥，或当keyId不可识别时返回null
   */
  public static Key getKey(long ip, int keyId)
  {
    Key retKey = null;

    // The shared DEFAULT_KEY instance itself is returned, not a copy, so a caller that edits its
    // arrays changes it for every later caller.
    if (keyId == KeyIds.toKeyId("UAK1"))
      retKey = DEFAULT_KEY;
    else
    {
      Proto.RequestJoin.KeyInfo keyInfo = (Proto.RequestJoin.KeyInfo) CoreData.getInstance().idKeysMap.get(ip);
      if (keyInfo == null)
      {
        Log.e(TAG, "KEY NOT FOUND FOR ID:" + new UniId(ip));
        return null;
      }

      // A fresh Key starts with 16-byte key and iv arrays and status INITIAL; nothing here sets it
      // to VALID.
      retKey = new Key();

      if (keyId == KeyIds.toKeyId("LLK1"))
      {
        // Key bytes are block positions 26 to 41, so keyBlock needs at least 42 bytes or arraycopy
        // throws.
        System.arraycopy(keyInfo.keyBlock, 26, retKey.key, 0,  16);
        // The IV becomes the byte sequence 0, 1, ..., 15.
        for (int i = 0; i < retKey.iv.length; i++)
          retKey.iv[i] = (byte) i;
      }
      else
        retKey = null; // 未识别的keyId
    }

    return retKey;
  }

  public static Cipher createCipher(Key key, int seqNum, int opmode)
  {
    Cipher cipher = null;

    try
    {
      cipher = Cipher.getInstance("AES/CBC/NoPadding");
      IvParameterSpec ivParameterSpec = new IvParameterSpec(key.iv);
      // A copy is mixed so key.key itself stays unchanged between sequence numbers.
      byte[] sequenceNumberMixedKey = new byte[16];
      System.arraycopy(key.key, 0, sequenceNumberMixedKey, 0, 16);
      // The sequence number is XORed big-endian into bytes 12 to 15: seqNum 0x01020304 flips byte
      // 15 by 0x04, 14 by 0x03, 13 by 0x02 and 12 by 0x01. The byte cast keeps only the low 8
      // bits, so the sign-extending shift on byte 12 is harmless.
      sequenceNumberMixedKey[15] ^= (byte) (seqNum & 0xff);
      sequenceNumberMixedKey[14] ^= (byte) ((seqNum & 0xff00) >> 8);
      sequenceNumberMixedKey[13] ^= (byte) ((seqNum & 0xff0000) >> 16);
      sequenceNumberMixedKey[12] ^= (byte) ((seqNum & 0xff000000) >> 24);
      cipher.init(opmode, new SecretKeySpec(sequenceNumberMixedKey, "AES"), ivParameterSpec);
    }
    catch (NoSuchAlgorithmException | NoSuchPaddingException
            | InvalidAlgorithmParameterException | InvalidKeyException e)
    {
      // Any setup failure yields null, which callers must check before using the cipher.
      e.printStackTrace();
      cipher = null;
    }

    return cipher;
  }

  /**
   * 密钥的类
   */
  public static class Key
  {
    /** key and iv are 16 bytes */
    public byte[] key = new byte[16], iv = new byte[16];
    public Status status = Status.INITIAL;

    /**
     * The given arrays are stored as they are; getKey's copy and createCipher both expect at least
     * 16 bytes in each.
     */
    public Key(byte[] key, byte[] iv)
    {
      this.key = key;
      this.iv = iv;
    }

    public Key() { }

    @Override
    public String toString()
    {
      return "key:" + ByteUtils.toHex(key) + ", iv:" + ByteUtils.toHex(iv)
              + ", status: " + status;
    }

    /** indicate the Key enable */
    public enum Status
    {
      /** the default value */
      INITIAL,

      /** the Key can use */
      VALID,
    }
  }
}
