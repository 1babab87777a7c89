/*
 * Encodes and decodes byte ranges under a NetworkConfig.KeyStore, choosing by keyId and keyType
 * between a CRC32 checksum, a repeating-key XOR and AES in CBC mode without padding. encode
 * returns a new array, or null when the input is rejected, while encodeInPlace and decodeInPlace
 * overwrite the caller's range and report success as a boolean. AES work goes through getCipher,
 * which builds one encrypt and one decrypt Cipher per Codec and keeps them, so later changes to
 * the key store's fields do not rebuild them. It also goes through crypt, which insists the length
 * be a multiple of half the key length.
 */
package com.ws.up.base.codec;

import android.util.Log;

import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.ByteUtils;
import com.ws.utils.Util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Codec {
    private static final String TAG = Codec.class.getSimpleName();

    private static Codec instance = null;
    private NetworkConfig.KeyStore keyStore;

    /**
     * A null key store is rejected up front because every coding method reads keyStore fields
     * without further checks.
     */
    public Codec(NetworkConfig.KeyStore keyStore) {
        if (keyStore == null) {
            throw new IllegalArgumentException("Please make sure that keyStore not null when construct Codec.");
        }
        this.keyStore = keyStore;
    }

    @Deprecated
    public Codec() {
    }

    /**
     * Builds the shared instance on the first call; the method is synchronized, so concurrent
     * first calls get one instance. With keyType 16 and keyId "CRC1", encode returns a checksum,
     * and decodeInPlace returns false because processInPlace has no keyType 16 branch.
     */
    public static final synchronized Codec getInstance() {
        if (instance == null) {
            synchronized (Codec.class) {
                NetworkConfig.KeyStore keyStore = new NetworkConfig.KeyStore();
                // 默认使用空密钥的CRC编码
                keyStore.key = new byte[4];
                keyStore.keyType = 16;
                keyStore.keyId = "CRC1";
                instance = new Codec(keyStore);
            }
        }
        return instance;
    }

    /**
     * Returns a Cipher with key as the AES key and iv as the initialisation vector, or null after
     * printing the stack trace when the provider rejects the algorithm, key or IV. A CBC Cipher
     * resets to its initial IV after each doFinal, so every call made with it starts from this
     * same IV.
     */
    public static final Cipher createCipher(boolean encrypt, byte[] key, byte[] iv) {
        Cipher result = null;
        try {
            result = Cipher.getInstance("AES/CBC/NoPadding");

            result.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        } catch (InvalidAlgorithmParameterException | InvalidKeyException |
                NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Per-instance caches filled by getCipher; a null entry means the cipher is not built yet or
     * the last attempt failed.
     */
    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;

    public final Cipher getCipher(boolean encrypt) {
        Cipher cipher = encrypt ? encryptCipher : decryptCipher;
        if (cipher == null) {
            // keyType 0, 2 and 4 take key and IV from different slices of the stored key via
            // KeyStore accessors. Any other type logs an error and yields null, which is not
            // cached, so the next call tries again.
            switch (keyStore.keyType) {
                case 0:
                    cipher = createCipher(encrypt, keyStore.getKeyHead16(), keyStore.getKeySegment16To32());
                    break;
                case 2:
                    cipher = createCipher(encrypt, keyStore.getKeyHead24(), keyStore.getKeySegment24To48());
                    break;
                case 4:
                    cipher = createCipher(encrypt, keyStore.getKeyHead32(), keyStore.getKeySegment32To64());
                    break;
                default:
                    Log.e(TAG, "Generate AesCipher failed...");
                    break;
            }
            if (cipher != null) {
                if (encrypt) {
                    encryptCipher = cipher;
                } else {
                    decryptCipher = cipher;
                }
            }
        }
        return cipher;
    }

    public byte[] crypt(boolean encrypt, byte[] input, int offset, int length) {
        byte[] data = null;
        if (input != null) {
            try {
                // The length must be a whole number of half-key-length steps. A 32-byte key gives
                // a step of 16, so 48 bytes are processed, while 50 bytes only log a warning and
                // return null. A passing length goes through one doFinal call.
                if (0 != (length % (keyStore.key.length / 2))) {
                    Log.w(TAG, "AesCbc require to process data's length(" + length + ") to be multi of "
                            + (keyStore.key.length / 2) + ", start to extend data");
                } else {
                    data = getCipher(encrypt).doFinal(input, offset, length);
                    Log.v(TAG, (encrypt ? "Encode" : "Decode") + ": " + ByteUtils.format(input, offset, length) + ", to: " + ByteUtils.format(data));
                }
            } catch (IllegalBlockSizeException | BadPaddingException e) {

                // Block-size or padding failures from doFinal are logged and leave the result
                // null.
                Log.v(TAG, (encrypt ? "Encode" : "Decode") + " failed for data(" + ByteUtils.format(input) + ") by ciper: " + decryptCipher);

                e.printStackTrace();
            }
        }
        return data;
    }

    public byte[] encode(byte[] data, int offset, int length) {
        return processWithKey(true, data, offset, length);
    }

    /**
     * Overwrites the range with its encoded form; returns false when bounds, key, keyId or keyType
     * do not fit.
     */
    public boolean encodeInPlace(byte[] data, int offset, int length) {
        return processInPlace(true, data, offset, length);
    }

    public boolean decodeInPlace(byte[] data, int offset, int length) {
        boolean result = false;
        if (data != null && length > 0 && offset >= 0 && data.length >= offset + length && keyStore.key != null) {
            // Only keyType 16, 0, 4 and 17 pass this gate. processInPlace then repeats the bounds
            // check and, having no keyType 16 branch, returns false for it, so in effect 0, 4 and
            // 17 decode.
            switch (keyStore.keyType) {
                case 16:
                case 0:
                case 4:
                case 17:
                    result = processInPlace(false, data, offset, length);
                    break;

                default:
                    Log.e(TAG, "Codec Decode() failed with key, keyType not supported: " + keyStore);
                    break;
            }
        }
        return result;
    }

    /**
     * Serves both directions: the keyId must be one of the five listed names, then keyType 17 XORs
     * in place, while 0 and 4 run AES and copy the result back over the original range.
     */
    private boolean processInPlace(boolean encrypt, byte[] data, int offset, int length) {
        boolean result = true;
        int i;
        if (data != null && length > 0 && offset >= 0 && data.length >= offset + length && keyStore.key != null) {
            switch (keyStore.keyId) {
                case "CRC1":
                case "GLK1":
                case "DAK1":
                case "LLK1":
                case "UAK1":
                    switch (keyStore.keyType) {
                        case 17:
                            // Repeating-key XOR: with a 4-byte key, byte 5 of the range is XORed
                            // with key[1]. XOR is its own inverse, so encoding and decoding do the
                            // same thing.
                            for (i = 0; i < length; i++) {
                                data[offset + i] = (byte) (data[offset + i] ^ keyStore.key[i % keyStore.key.length]);
                            }
                            break;
                        case 0:
                        case 4:
                            byte[] data_ = crypt(encrypt, data, offset, length);
                            // On success, crypt returns exactly length bytes, since NoPadding
                            // keeps the size. A null from it, whether from a bad length or a
                            // cipher error, turns into false and leaves data untouched.
                            if (data_ != null) {
                                System.arraycopy(data_, 0, data, offset, length);
                            } else {
                                result = false;
                            }
                            break;
                        default:
                            Log.e(TAG, "Codec " + (encrypt ? "Encode" : "Decode") + "() failed with key, keyType not supported: " + keyStore);
                            result = false;
                            break;
                    }
                    break;
                default:
                    Log.e(TAG, "Codec " + (encrypt ? "Encode" : "Decode") + "() failed with key, keyId not supported: " + keyStore);
                    result = false;
                    break;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Same routing as processInPlace, but returns fresh bytes, or null on any rejection, and adds
     * keyType 16, which yields a checksum of the range instead of transformed data.
     */
    private byte[] processWithKey(boolean encrypt, byte[] data, int offset, int length) {
        int i;
        byte[] result = null;
        if (data != null && length > 0 && offset >= 0 && data.length >= offset + length && keyStore.key != null) {
            switch (keyStore.keyId) {
                case "CRC1":
                case "GLK1":
                case "DAK1":
                case "LLK1":
                case "UAK1":
                    switch (keyStore.keyType) {
                        case 16:
                            // 填充CRC校验码
                            CRC32 crc = new CRC32();
                            crc.update(data, offset, length);
                            // CRC32.getValue is an unsigned 32-bit value held in a long. The int
                            // cast keeps its low 32 bits, so 0xFFFFFFFF becomes -1 before
                            // Util.intToBytes turns it into bytes.
                            result = Util.intToBytes((int) crc.getValue());
                            break;
                        case 17:
                            result = new byte[length];
                            for (i = 0; i < length; i++) {
                                result[i] = (byte) (data[offset + i] ^ keyStore.key[i % keyStore.key.length]);
                            }
                            break;
                        case 0:
                        case 4:
                            result = crypt(encrypt, data, offset, length);
                            break;
                        default:
                            Log.e(TAG, "Codec Encode() failed with key, keyType not supported: " + keyStore);
                            break;
                    }
                    break;
                default:
                    Log.e(TAG, "Codec Encode() failed with key, keyId not supported: " + keyStore);
                    break;
            }
        }
        return result;
    }
}
