/*
 * Holds a network key record: an id, a numeric type and the key bytes. The record can be saved to
 * and restored from a map under prefixed entries, deep-copied, and sliced into fixed-size pieces.
 * The key type chooses a default key length, which initKey fills in on construction and again
 * during restore before the stored bytes are read back.
 */
package com.ws.up.frame.network;

import com.ws.utils.ByteUtils;
import com.ws.utils.CloneUtil;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;

import java.util.Arrays;
import java.util.Map;

/**
 * 
 * 网络配置项
 *
 */
public class NetworkConfig {
	
	private static final String TAG=NetworkConfig.class.getSimpleName();
	public static class KeyStore extends CloneUtil.CloneableConfig implements ISaveRestore {
		private static String keyPrefix="]08x9FhG_";
		public int keyType;
		@Deprecated
		public KeyStore() {
			initKey();
		}
		private void initKey() {
			// default key length by key type; other types keep the current key
			int length=0;
			if((keyType==0)
					|| (keyType==1))
				length=32;
			else if((keyType==2)
					|| (keyType==3))
				length=48;
			else if((keyType==4)
					|| (keyType==5))
				length=64;
			else if(keyType==16)
				length=4;
			if(length>0) {
				key=new byte[length];
				// Positions 0–15 and 16–31 both get the values 0..15 where the length allows. A
				// 32-byte key is fully filled, while bytes past index 31 of a 48- or 64-byte key
				// stay zero.
				for(int i=0;i<16 && i+16<length;i++) {
					key[i]=key[i+16]=(byte)i;
				}
			}
		}
		@Override
		public void save(Map map) {
			ISRUtil.saveObject(keyId, keyPrefix+0, map);
			ISRUtil.saveInteger(keyType, keyPrefix+1, map);
			ISRUtil.saveObject(key, keyPrefix+2, map);
		}
		@Override
		public Object restore(Map map) {
			keyId=(String)ISRUtil.restoreObject(keyId, keyPrefix+0, map);
			keyType=ISRUtil.restoreInteger(keyType, keyPrefix+1, map);
			// This runs between the type and key restores, so the key is reset for the restored
			// type before the stored bytes are read.
			initKey();
			key=(byte[])ISRUtil.restoreObject(key, keyPrefix+2, map);
			return this;
		}
		@Override
		public Object clone() {
			return copy();
		}
		public byte[] getKeyHead16() {
			// Arrays.copyOf pads with zero bytes when the key is shorter than the requested head.
			return Arrays.copyOf(key, 16);
		}
		public byte[] getKeySegment16To32() {
			return Arrays.copyOfRange(key, 16, 32);
		}
		public byte[] getKeyHead24() {
			return Arrays.copyOf(key, 24);
		}
		public byte[] getKeySegment24To48() {
			// For a 32-byte key this returns bytes 24–31 followed by 16 zero bytes, since
			// copyOfRange pads past the end.
			return Arrays.copyOfRange(key, 24, 48);
		}
		public byte[] getKeyHead32() {
			return Arrays.copyOf(key, 32);
		}
		public byte[] getKeySegment32To64() {
			return Arrays.copyOfRange(key, 32, 64);
		}
		public KeyStore copy() {
			KeyStore rst=(KeyStore)super.clone();
			// The key array is cloned separately so the copy and the original never share key
			// bytes.
			rst.key=CloneUtil.cloneBytes(key);
			return rst;
		}
		@Override
		public String toString() {
			return "{keyId:"+keyId+", keyType:"+keyType+", key:"+(key!=null?ByteUtils.toHex(key):"null")+"}";
		}
		
		public String keyId="GLK1";
		/**密钥*/
		public byte[] key;
	}
}
