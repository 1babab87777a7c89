/*
 * Defines the binary layouts of protocol packets as BasePacket subclasses, each writing and
 * reading its fields in a fixed order through a BufferProcessor cursor. encode and decode wrap a
 * caller's array at an offset, pass the cursor to the subclass's encodeBody or decodeBody, and
 * return how far the cursor moved. Containers such as FramedPacket, CommandPacket and
 * UpdatePacketBase nest other codecs, so one cursor flows down through every level. Decoding fills
 * objects that are already assigned, so nested bodies of the right type must be in place before
 * decode. A per-instance version number, 3 by default, selects the layout, and several length
 * fields are written as placeholders and patched once the body behind them has been written.
 */
package com.ws.up.base.codec;

import android.util.Log;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.NetworkConfig;
import com.ws.utils.ByteUtil;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Base class for packet handling.
 */
public abstract class BasePacket implements BufferProcessor.FieldCodec {
    /**
     * Log tag for the warning RepInfo.decodeBody emits when asked to parse at a version below 3.
     */
    private static final String TAG = BasePacket.class.getSimpleName();
    /**
     * Sets the size of the keyA and keyB arrays in ListPacket and KeyPacket, which pass those
     * arrays whole to writeBytes and readBytes. The value is read when each instance is built, so
     * changing it affects only packets created afterwards.
     */
    public static int MAX_ITEMS = 8;

    /**
     * Layout selector for every subclass. Most bodies below write or read nothing unless it is 3;
     * RepInfo also accepts higher values, and ConfigPacket and ExtPacket also accept 2 and below.
     * FramedPacket and CommandPacket copy their own value onto their body before coding it.
     */
    private int version = 3;
    public int getVersion() {
        return this.version;
    }
    /**
     * Returns the value just assigned, so the call can be used inline.
     */
    public int setVersion(int v) {
        return this.version = v;
    }

    protected byte[] payload      = null;
    protected int payloadSize     = -1;

    @Override
    public final int encode(byte[] arr, int start) {
        BufferProcessor bfproc = new BufferProcessor(arr, start);
        int writeStart = bfproc.getWritePos();
        encodeBody(bfproc);
        return bfproc.getWritePos() - writeStart;
    }

    /**
     * Writes this packet's fields at the cursor in wire order and returns this, so nested writes
     * can be chained.
     */
    public abstract BasePacket encodeBody(BufferProcessor bfp);

    @Override
    public final int decode(byte[] arr, int start) {
        BufferProcessor bfproc = new BufferProcessor(arr, start);
        int readStart = bfproc.getReadPos();
        decodeBody(bfproc);
        return bfproc.getReadPos() - readStart;
    }

    /**
     * Reads fields in the same order encodeBody writes them. Fields that the current version does
     * not carry keep their previous values.
     */
    public abstract BasePacket decodeBody(BufferProcessor bfp);

    /**
     * Two key blocks, a flags short, an item count and up to 10 nested entries. Decoding always
     * produces AddressEntry items.
     */
    public static class ListPacket extends BasePacket {
        public byte[] keyA = new byte[MAX_ITEMS];
        public byte[] keyB = new byte[MAX_ITEMS];
        public short flags;
        public byte count = 0;
        /**
         * Each item is cast to BasePacket before writing, so any other FieldCodec here throws
         * ClassCastException at encode time.
         */
        public List<BufferProcessor.FieldCodec> items = new LinkedList<>();

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            if (getVersion() == 3) {
                // Clamps count so it never exceeds 10 or the list size. Example: count 12 with 3
                // items becomes 3, and count 5 with 3 items also becomes 3. Count 0 with 3 items
                // stays 0 and writes no items, so count must be set for items to be sent. A byte
                // above 127 is negative, passes the check and writes none.
                if (count > 10 || count > items.size())
                    count = (byte) Math.min(10, items.size());
                bfp.writeBytes(keyA).writeBytes(keyB).writeShort(flags).writeByte(count);
                for (int idx = 0; idx < count; ++idx) {
                    bfp.writeTo((BasePacket) items.get(idx));
                }
            }
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            if (getVersion() == 3) {
                bfp.readBytes(keyA).readBytes(keyB);
                flags = bfp.readShort(flags);
                count = bfp.readByte(count);
                // Same cap of 10 as the encoder, so decoding stops after the tenth entry even if
                // the stream claims more. A negative count byte reads no entries.
                if (count > 10)
                    count = 10;
                // Items from a previous decode are discarded. Each fresh AddressEntry keeps the
                // default version 3 rather than this list's version.
                items.clear();
                int idx = 0;
                while (idx < count) {
                    BasePacket.AddressEntry item = new BasePacket.AddressEntry();
                    bfp.readFrom(item);
                    items.add(item);
                    ++idx;
                }
            }
            return this;
        }
    }

    /**
     * A typed endpoint: addrLen 0 selects a 4-byte address and any other value a 16-byte one.
     * Example: type 1 with addrLen 0 is sent as type, addrLen, address[0..3] and port.
     */
    public static class AddressEntry extends BasePacket {
        public byte type = 0;
        public byte addrLen = 0;
        public byte[] address = new byte[16];
        public short port = 0;

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            if (getVersion() == 3) {
                bfp.writeByte(type).writeByte(addrLen)
                        .writeBytes(address, addrLen == 0 ? 4 : 16)
                        .writeShort(port);
            }
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            if (getVersion() == 3) {
                type = bfp.readByte(type);
                addrLen = bfp.readByte(addrLen);
                // The array is replaced with one of exactly 4 or 16 bytes, so after decoding its
                // length shows which form arrived.
                address = new byte[addrLen == 0 ? 4 : 16];
                bfp.readBytes(address);
                port = bfp.readShort(port);
            }
            return this;
        }
    }

    /**
     * Two key blocks and a checksum short, coded only at version 3. The checksum is carried as set
     * and is not computed here.
     */
    public static class KeyPacket extends BasePacket {
        public byte[] keyA = new byte[MAX_ITEMS];
        public byte[] keyB = new byte[MAX_ITEMS];
        public short checksum = 0;

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            if (getVersion() == 3) {
                bfp.writeBytes(keyA).writeBytes(keyB).writeShort(checksum);
            }
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            if (getVersion() == 3) {
                bfp.readBytes(keyA).readBytes(keyB);
                checksum = bfp.readShort(checksum);
            }
            return this;
        }
    }

    /**
     * A kind byte followed by a body codec. The kind value does not pick the body type, so the
     * caller must assign body to a matching codec before decoding.
     */
    public final static class WrapperPacket extends BasePacket {
        public byte kind;
        public BufferProcessor.FieldCodec body;

        /**
         * One-byte body. TypedKind shares this layout, and EmptyKind adds no bytes.
         */
        public static class ValueKind extends BasePacket {
            public byte value;

            @Override
            public BasePacket encodeBody(BufferProcessor bfp) {
                bfp.writeByte(value);
                return this;
            }

            @Override
            public BasePacket decodeBody(BufferProcessor bfp) {
                value = bfp.readByte(value);
                return this;
            }
        }
        public static class EmptyKind extends EmptyPacket {}
        public static class TypedKind extends ValueKind {}

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            bfp.writeByte(kind).writeField(body);
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            kind = bfp.readByte(kind);
            bfp.readField(body);
            return this;
        }
    }

    /**
     * A single short id, which holds -1 until set or decoded.
     */
    public final static class IdPacket extends BasePacket {
        public short id = -1;

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            bfp.writeShort(id);
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            id = bfp.readShort(id);
            return this;
        }
    }

    /**
     * Carries one UniId, nested through writeField and readField like the other UniId fields
     * below.
     */
    public final static class UniIdPacket extends BasePacket {
        public UniId uid = new UniId(0L);

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            bfp.writeField(uid);
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            bfp.readField(uid);
            return this;
        }
    }

    /**
     * Source id, sequence, target id and flag, coded only at version 3.
     */
    public final static class SessionPacket extends BasePacket {
        /**
         * Set at construction to seconds since the epoch, truncated to int. Neither encodeBody nor
         * decodeBody touches it, so this class never puts it on the wire.
         */
        public int    timestamp = (int) (System.currentTimeMillis() / 1000);
        public UniId  sourceId  = new UniId(0L);
        public short sequence  = 0;
        public UniId  uniTarget = new UniId(0L);
        public byte   flag = 0;

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            if (getVersion() == 3) {
                bfp.writeField(sourceId).writeShort(sequence).writeField(uniTarget).writeByte(flag);
            }
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            if (getVersion() == 3) {
                bfp.readField(sourceId);
                sequence = bfp.readShort(sequence);
                bfp.readField(uniTarget);
                flag = bfp.readByte(flag);
            }
            return this;
        }
    }

    /**
     * Six version shorts followed by a length-prefixed key, plus a length-prefixed extra block
     * only when version exceeds 3.
     */
    public final static class RepInfo extends BasePacket {
        public short versionA = 0;
        public short versionB = 0;
        public short versionC = 0;
        public short versionD = 0;
        public short versionE = 0;
        public short versionF = 0;
        public byte keyLen = 0;
        public byte[] key = new byte[0];
        public byte extraLen = 0;
        public byte[] extra = new byte[0];

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            if (getVersion() >= 3) {
                // Negative lengths are written as 0. Because the length is a signed byte, encoding
                // carries at most 127 key or extra bytes, while decoding reads the prefix as 0 to
                // 255.
                if (this.extraLen < 0)
                    this.extraLen = 0;
                if (this.keyLen < 0)
                    this.keyLen = 0;

                bfp.writeShort(versionA).writeShort(versionB).writeShort(versionC)
                        .writeShort(versionD).writeShort(versionE).writeShort(versionF)
                        .writeByte(keyLen).writeBytes(key, keyLen);
                // The extra block exists only above version 3. At exactly 3, extraLen and extra
                // are neither written nor read.
                if (getVersion() > 3) {
                    bfp.writeByte(extraLen).writeBytes(extra, extraLen);
                }
            }
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            // Below version 3 nothing is read and every field keeps its value, so the read
            // position does not move.
            if (getVersion() < 3) {
                Log.w(TAG, "Cannot get a protocol version()'s RepInfo!");
            }
            else {
                versionA = bfp.readShort(versionA);
                versionB = bfp.readShort(versionB);
                versionC = bfp.readShort(versionC);
                versionD = bfp.readShort(versionD);
                versionE = bfp.readShort(versionE);
                versionF = bfp.readShort(versionF);
                keyLen = bfp.readByte(keyLen);
                // The length byte is taken as unsigned, so 0xC8 allocates 200 bytes instead of
                // failing on a negative size.
                key = new byte[keyLen & 0xFF];
                bfp.readBytes(key);
                if (getVersion() > 3) {
                    extraLen = bfp.readByte(extraLen);
                    extra = new byte[extraLen & 0xFF];
                    bfp.readBytes(extra);
                }
            }
            return this;
        }
    }

    /**
     * Implements apply by folding only the packet id into typeB and the sequence number into typeA
     * through ByteUtil.combine. The three UniId arguments are ignored.
     */
    public static class UpdatePacket extends UpdatePacketBase {
        @Override
        public UpdatePacketBase apply(UniId alarm, UniId src, int sn, UniId dst, int packetId) {
            typeB = ByteUtil.combine(typeB, packetId);
            typeA = ByteUtil.combine(typeA, sn);
            return this;
        }
    }

    /**
     * Uses the same apply as UpdatePacket, but the wire form is typeA followed by the framed body,
     * so typeB is updated in memory but never sent.
     */
    public static class UpdatePacketExt extends UpdatePacket {
        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            bfp.writeShort(typeA).writeTo(body);
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            typeA = bfp.readShort(typeA);
            bfp.readFrom(body);
            return this;
        }
    }

    /**
     * A frame with a clear prefix (magic, length, 4-byte salt, nonce) and a protected region made
     * of an EncryptedHeader plus the framed body padded to a multiple of 16 bytes. The region can
     * be transformed with a mac key and an encryption key, and a tag computed over it is stored in
     * the header.
     */
    public static class EncryptedPacket extends BasePacket.UpdatePacketBase {
        /**
         * Shared by all instances; each packet draws its own nonce when it is constructed.
         */
        private static Random random = new Random();

        public short magic = (short) 0x55AA;
        /**
         * Only a placeholder on encode: encodeBody overwrites it with the size of the protected
         * region, and decodeBody uses it to bound the in-place decryption.
         */
        public short length;
        public byte[] salt = new byte[4];
        public int nonce = random.nextInt();
        public EncryptedHeader header = new EncryptedHeader();
        /**
         * Both keys start null, and each transform step runs only when its key is non-null.
         */
        private NetworkConfig.KeyStore encryptKey = null;
        private NetworkConfig.KeyStore macKey = null;

        /**
         * XORs the nonce bytes into encryptKey.key itself, in the window that ends just before the
         * key's midpoint: for a 16-byte key and 4 nonce bytes that is indices 4 to 7. The stored
         * key changes, and a second call with the same nonce restores it, so every encode or
         * decode on one KeyStore flips it again.
         */
        private void applyNonceToKey() {
            byte[] nonceBytes = Util.intToBytes(nonce);
            for (int i = 0; i < nonceBytes.length; ++i) {
                this.encryptKey.key[this.encryptKey.key.length / 2 - 4 + i] ^= nonceBytes[i];
            }
        }

        @Override
        public BasePacket.UpdatePacketBase apply(UniId alarm, UniId src, int sn, UniId dst, int packetId) {
            // Copies the ids and sequences into the header and folds sn and packetId into typeA
            // and typeB. With a null header nothing changes, including typeA and typeB.
            if (header != null) {
                header.idA = alarm;
                typeB = ByteUtil.combine(typeB, packetId);
                header.seqA = packetId;
                header.idB = dst;
                typeA = ByteUtil.combine(typeA, sn);
                header.idC = src;
                header.seqB = sn;
            }
            return this;
        }

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            bfp.writeShort(magic);
            // Remembers where the length short goes so it can be patched once the protected
            // region's size is known.
            int bakLenPos = bfp.getWritePos();
            bfp.writeShort(length);
            bfp.writeBytes(salt).writeInt(nonce);

            final int encryptStartPos = bfp.getWritePos();
            // macPos equals encryptStartPos, because the tag is the header's first field and is
            // patched there once it has been computed.
            int macPos = bfp.getWritePos();
            bfp.writeTo(header);
            int afterHeaderPos = bfp.getWritePos();
            bfp.writeTo(body);
            // Pad the body up to a multiple of 16 bytes.
            bfp.setWritePos((bfp.getWritePos() - afterHeaderPos + 15) / 16 * 16 + afterHeaderPos);
            // connectCode is the padded end of the region. Example: a 21-byte body gives (21 + 15)
            // / 16 * 16 = 32, so the region ends 32 bytes after the header; the 11 gap bytes are
            // not written here and keep whatever the array already held.
            int connectCode = bfp.getWritePos();

            // The mac-key pass transforms only the padded body, not the header.
            if (macKey != null) {
                Codec macCodec = new Codec(macKey);
                macCodec.encodeInPlace(bfp.getBuffer(), afterHeaderPos, connectCode - afterHeaderPos);
            }
            // The tag covers everything from just after the tag field through the padded end. It
            // is computed after the mac-key pass, so it matches the transformed bytes.
            // header.tag's length before the call sets where coverage starts; the array is then
            // replaced by the result and written back at macPos.
            int encryptedCodePos = macPos + header.tag.length;
            header.tag = Codec.getInstance().encode(bfp.getBuffer(), encryptedCodePos, connectCode - encryptedCodePos);
            bfp.setWritePos(macPos);
            bfp.writeBytes(header.tag);
            bfp.setWritePos(connectCode);

            // Encryption runs last, over the header and body together, after the key has been
            // mixed with the nonce.
            if (encryptKey != null) {
                applyNonceToKey();
                Codec encCodec = new Codec(encryptKey);
                encCodec.encodeInPlace(bfp.getBuffer(), encryptStartPos, connectCode - encryptStartPos);
            }

            // length is the protected size, header plus padded body, patched into the slot saved
            // earlier. The cursor then returns to connectCode so encode reports the whole frame.
            this.length = (short)(connectCode - encryptStartPos);
            bfp.setWritePos(bakLenPos);
            bfp.writeShort(this.length);
            bfp.setWritePos(connectCode);
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            magic = bfp.readShort(magic);
            length = bfp.readShort(length);
            bfp.readBytes(salt);
            nonce = bfp.readInt(nonce);

            // Decryption works in place over length bytes, read as unsigned. It has to happen
            // before the header can be parsed, and it uses the same nonce-mixed key as encoding.
            int encryptStartPos = bfp.getReadPos();
            if (encryptKey != null) {
                applyNonceToKey();
                Codec encCodec = new Codec(encryptKey);
                encCodec.decodeInPlace(bfp.getBuffer(), bfp.getReadPos(), ByteUtil.toUnsigned(length));
            }
            bfp.readFrom(header);
            // typeB picks up the header's packet sequence, mirroring what apply does on the
            // sending side.
            typeB = ByteUtil.combine(typeB, header.seqA);
            // The mac-key pass is reversed only when bit 0 of header.reserved[0] is set and a mac
            // key exists; encodeBody sends reserved exactly as the caller set it. The span is
            // length minus the bytes the header consumed: for example, length 64 after a 40-byte
            // header transforms 24 bytes.
            if ((header.reserved[0]&1) != 0 && macKey != null) {
                Codec macCodec = new Codec(macKey);
                macCodec.decodeInPlace(bfp.getBuffer(), bfp.getReadPos(), length - (bfp.getReadPos() - encryptStartPos));
            }
            bfp.readFrom(body);
            return this;
        }

        /**
         * Tag, three UniIds, two 16-bit sequences, a 2-byte reserved field, a 4-byte checksum and
         * 10 padding bytes.
         */
        public final static class EncryptedHeader extends BasePacket {
            /**
             * Static, so every header shares it. decodeBody reads into it, so the next encode of
             * any header writes the 10 padding bytes most recently decoded.
             */
            public final static byte[] PADDING = new byte[10];
            public byte[] tag = new byte[4];
            public UniId idA = new UniId(0L);
            public UniId idB = new UniId(0L);
            /**
             * Stored as an int but carried as a short, so decoding sign-extends: 40000 is sent as
             * 0x9C40 and comes back as -25536. seqB behaves the same way.
             */
            public int seqA = 0;
            public UniId idC = new UniId(0L);
            public int seqB = 0;
            public byte[] reserved = new byte[2];
            public byte[] checksum = new byte[4];

            @Override
            public BasePacket encodeBody(BufferProcessor bfp) {
                bfp.writeBytes(tag).writeField(idA).writeField(idB).writeShort((short) seqA)
                        .writeField(idC).writeShort((short) seqB).writeBytes(reserved).writeBytes(checksum).writeBytes(PADDING);
                return this;
            }

            @Override
            public BasePacket decodeBody(BufferProcessor bfp) {
                bfp.readBytes(tag);
                bfp.readField(idA);
                bfp.readField(idB);
                seqA = bfp.readShort((short)seqA);
                bfp.readField(idC);
                seqB = bfp.readShort((short) seqB);
                bfp.readBytes(reserved).readBytes(checksum);
                bfp.readBytes(PADDING);
                return this;
            }
        }
    }

    /**
     * Two layouts. Version 2 or lower carries mode, idA and valueA; version 3 carries mode,
     * valueA, idA, idB and valueB. Other versions code nothing.
     */
    public final static class ConfigPacket extends BasePacket {
        public byte mode = 4;
        public UniId idA = new UniId(0L);
        public UniId idB = new UniId(0L);
        public short valueA;
        public short valueB;
        public byte itemCount = 0;
        public byte[] dataA = new byte[4];
        public byte size = 0;
        public byte[] data = new byte[0];
        /**
         * Matters only when decoding at version 3; encodeBody always writes the plain version-3
         * form whatever this is.
         */
        public boolean extended = false;

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            if (getVersion() <= 2) {
                bfp.writeByte(mode).writeField(idA).writeShort(valueA);
            }
            else if (getVersion() == 3) {
                bfp.writeByte(mode).writeShort(valueA).writeField(idA).writeField(idB).writeShort(valueB);
            }
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            if (getVersion() <= 2) {
                mode = bfp.readByte(mode);
                bfp.readField(idA);
                valueA = bfp.readShort(valueA);
            }
            else if (getVersion() == 3) {
                // Without extended, the mode byte is absent and valueA arrives as a single
                // sign-extended byte, so 0xFF becomes -1.
                if (extended)
                    mode = bfp.readByte(mode);
                if (extended)
                    valueA = bfp.readShort(valueA);
                else
                    valueA = bfp.readByte((byte) valueA);
                bfp.readField(idA).readField(idB);
                valueB = bfp.readShort(valueB);
                // The extended tail follows valueB: an entry count, skipped 4-byte entries, 4
                // bytes into dataA, then a length-prefixed data block whose length is read as
                // unsigned. At most four entries are skipped, whatever the count says.
                if (extended) {
                    itemCount = bfp.readByte(itemCount);
                    // Skip up to four 4-byte entries.
                    for (int i = 0; i < itemCount && i < 4; ++i) {
                        bfp.readBytes(new byte[4]);
                    }
                    bfp.readBytes(dataA);
                    size = bfp.readByte(size);
                    data = new byte[size & 0xFF];
                    bfp.readBytes(data);
                }
            }
            return this;
        }
    }

    /**
     * Two layouts, like ConfigPacket. Version 2 or lower sends version2, senderId and
     * length-prefixed content; version 3 sends version2, sequenceNo, senderId, sessionId and
     * receiverId.
     */
    public static final class ExtPacket extends BasePacket {
        public byte version2  = 4;
        public UniId senderId = new UniId(0L);
        /**
         * On encode the length byte is written as set and content is written whole, so keeping the
         * two in step is up to the caller. Decoding reads the byte as unsigned and sizes content
         * from it.
         */
        public byte  length;
        public byte[] content;
        public short sequenceNo = 0;
        public short sessionId  = 0;
        public UniId receiverId = new UniId(0L);

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            if (getVersion() <= 2) {
                bfp.writeByte(version2).writeField(senderId).writeByte(length).writeBytes(content);
            }
            else if (getVersion() == 3) {
                bfp.writeByte(version2).writeShort(sequenceNo).writeField(senderId).writeShort(sessionId).writeField(receiverId);
            }
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            if (getVersion() <= 2) {
                version2 = bfp.readByte(version2);
                bfp.readField(senderId);
                length = bfp.readByte(length);
                content = new byte[length & 0xFF];
                bfp.readBytes(content);
            }
            else if (getVersion() == 3) {
                version2 = bfp.readByte(version2);
                sequenceNo = bfp.readShort(sequenceNo);
                bfp.readField(senderId);
                sessionId = bfp.readShort(sessionId);
                bfp.readField(receiverId);
            }
            return this;
        }
    }

    /**
     * A code byte followed by inner. inner must already hold the expected packet type before
     * decoding, because readFrom fills that object.
     */
    public static class NestedPacket extends BasePacket {
        public byte code = 0;
        public BasePacket inner;

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            bfp.writeByte(code).writeTo(inner);
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            code = bfp.readByte(code);
            bfp.readFrom(inner);
            return this;
        }
    }

    /**
     * Same shape as NestedPacket, but the body may be any FieldCodec, coded through writeField and
     * readField.
     */
    public final static class TaggedPacket extends BasePacket {
        public byte code = 0;
        public BufferProcessor.FieldCodec payload3 = null;

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            bfp.writeByte(code).writeField(payload3);
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            code = bfp.readByte(code);
            bfp.readField(payload3);
            return this;
        }
    }

    /**
     * A frame header of sequence, tag and body size, followed by a body. The size field is
     * computed from the bytes the body actually wrote. Before version 3 the tag and size are
     * shorts; from version 3 on they are single bytes.
     */
    public static class FramedPacket extends BasePacket {
        public short seq;
        public short tag;
        public short body_size;
        public BufferProcessor.FieldCodec body;

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            // Passing the frame's version down keeps the body's layout in step with the header's.
            if (this.body != null && this.body instanceof BasePacket) {
                ((BasePacket) this.body).setVersion(this.getVersion());
            }
            // backupLength is the frame's start offset. bakPos counts the header bytes before the
            // size field, and nextBytes is the size field's width.
            int backupLength = bfp.getWritePos();
            bfp.writeShort(seq);
            int bakPos = 2;
            int nextBytes = 0;

            if (getVersion() < 3) {
                bfp.writeShort(tag).writeShort(body_size);
                bakPos += 2;
                nextBytes = 2;
            }
            else {
                // The current body_size is written as a placeholder here and patched below.
                bfp.writeByte((byte) tag).writeByte((byte) body_size);
                bakPos += 1;
                nextBytes = 1;
            }
            bfp.writeField(body);
            int defLen = bfp.getWritePos();
            // Body length is the total written minus the header. Example at version 3: seq 2 + tag
            // 1 + size 1 + a 10-byte body ends 14 bytes in, so 14 - 3 - 1 = 10.
            body_size = (short)((defLen - backupLength) - bakPos - nextBytes);
            // Older frames mark the size with 0x7000 in its high bits, so a 10-byte body is sent
            // as 0x700A.
            if (getVersion() < 3) body_size |= (7<<12);
            // Seeks back to the size slot and patches it, then returns to the end so the cursor
            // and encode's return value cover the whole frame.
            bfp.setWritePos(bakPos + backupLength);

            if (nextBytes == 2)
                bfp.writeShort(body_size);
            else
                bfp.writeByte((byte) body_size);
            bfp.setWritePos(defLen);
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            if (this.body != null && this.body instanceof BasePacket) {
                ((BasePacket) this.body).setVersion(this.getVersion());
            }
            seq = bfp.readShort(seq);
            if (getVersion() < 3) {
                tag = bfp.readShort(tag);
                body_size = bfp.readShort(body_size);
            }
            else {
                tag = bfp.readByte((byte) tag);
                // Read as a signed byte, so sizes above 127 come back negative (200 becomes -56).
                // The body is parsed by its own codec; body_size does not bound that read.
                body_size = bfp.readByte((byte) body_size);
            }
            bfp.readField(body);
            return this;
        }
    }

    /**
     * A code byte followed by content, which takes this packet's version before being coded.
     */
    public static final class CommandPacket extends BasePacket {
        public byte code;
        public BufferProcessor.FieldCodec content;

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            if (this.content != null && this.content instanceof BasePacket) {
                ((BasePacket) this.content).setVersion(this.getVersion());
            }
            bfp.writeByte(code).writeField(content);
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            if (this.content != null && this.content instanceof BasePacket) {
                ((BasePacket) this.content).setVersion(this.getVersion());
            }
            code = bfp.readByte(code);
            bfp.readField(content);
            return this;
        }

        /**
         * A 4-byte tag followed by content. Unlike CommandPacket, it does not pass its version on
         * to content.
         */
        public static final class IntTaggedPacket extends BasePacket {
            public int tag;
            public BufferProcessor.FieldCodec content;

            @Override
            public BasePacket encodeBody(BufferProcessor bfp) {
                bfp.writeInt(tag).writeField(content);
                return this;
            }

            @Override
            public BasePacket decodeBody(BufferProcessor bfp) {
                tag = bfp.readInt(tag);
                bfp.readField(content);
                return this;
            }

            /**
             * An int carried as a short: values outside the short range are truncated, and
             * decoding sign-extends, so 40000 comes back as -25536.
             */
            public static final class NumberPacket extends BasePacket {
                public int value;

                @Override
                public BasePacket encodeBody(BufferProcessor bfp) {
                    bfp.writeShort((short) value);
                    return this;
                }

                @Override
                public BasePacket decodeBody(BufferProcessor bfp) {
                    value = bfp.readShort((short) value);
                    return this;
                }
            }

            /**
             * A NumberPacket header, two ints, two bytes, a body length short, and then the body.
             */
            public static final class BodyPacket extends BasePacket {
                public int intA;
                public int intB;
                public byte byteA;
                public byte byteB;
                public short bodyLength;
                public BufferProcessor.FieldCodec body;
                public NumberPacket header = new NumberPacket();
                /**
                 * Measuring buffer for the body's first encode; the body must fit in its 256
                 * bytes.
                 */
                private byte[] scratch = new byte[256];

                @Override
                public BasePacket encodeBody(BufferProcessor bfp) {
                    // Encode the body once into a scratch buffer to learn its length.
                    bodyLength = (short) body.encode(scratch, 0);
                    // body.encode runs twice, once into scratch to learn bodyLength and once into
                    // the real buffer, so it must produce the same bytes both times. A null body
                    // fails at the measuring step.
                    bfp.writeTo(header).writeInt(intA).writeInt(intB).writeByte(byteA).writeByte(byteB)
                            .writeShort(bodyLength).writeField(body);
                    return this;
                }

                @Override
                public BasePacket decodeBody(BufferProcessor bfp) {
                    bfp.readFrom(header);
                    intA = bfp.readInt(intA);
                    intB = bfp.readInt(intB);
                    byteA = bfp.readByte(byteA);
                    byteB = bfp.readByte(byteB);
                    // bodyLength is read but not used to bound the body, which is parsed by its
                    // own codec; the caller must set body to the right type beforehand.
                    bodyLength = bfp.readShort(bodyLength);
                    bfp.readField(body);
                    return this;
                }
            }
        }

        /**
         * Inherits NestedPacket's code byte and inner packet; its member types describe the
         * payloads carried inside.
         */
        public static class DataPacket extends NestedPacket {
            /**
             * A length-prefixed payload: a length byte, a mark byte, a gap whose size is set by
             * setLength, then raw bytes and/or a nested packet.
             */
            public final static class DataPayload extends BasePacket {
                private byte mark = 0;
                private BasePacket nested;

                public DataPayload() {}

                public DataPayload(byte[] content) {
                    bytes = content;
                }

                private byte[] bytes;

                /**
                 * Size of the gap skipped after the mark, on both encode and decode. setLength
                 * ignores zero or negative values, so once set the gap cannot be reset to 0
                 * through it.
                 */
                private int length = 0;
                public void setLength(int l) {
                    if (l > 0)
                        length = l;
                }

                @Override
                public BasePacket encodeBody(BufferProcessor bfp) {
                    int bakPos = bfp.getWritePos();
                    // Placeholder for the payload length, patched once the content has been
                    // written.
                    bfp.writeByte((byte) 0); // length
                    bfp.writeByte(mark);
                    bfp.skipWrite(length);
                    if (bytes != null)
                        bfp.writeBytes(bytes);
                    if (nested != null)
                        bfp.writeTo(nested);

                    int savePos = bfp.getWritePos();
                    // len excludes the length byte and the mark but includes the gap. Example: a
                    // gap of 3 plus 5 raw bytes gives 8. Values above 255 wrap in the byte cast.
                    int len = bfp.getWritePos() - bakPos - 1 - 1;
                    bfp.setWritePos(bakPos);
                    bfp.writeByte((byte) len);
                    bfp.setWritePos(savePos);
                    return this;
                }

                @Override
                public BasePacket decodeBody(BufferProcessor bfp) {
                    // The length byte is read as unsigned, 0 to 255. bakPos points at the mark
                    // byte, so bakPos + 1 + len is the payload's end.
                    short len = ByteUtil.unsignedByte(bfp.readByte((byte) 0));
                    int bakPos = bfp.getReadPos();
                    mark = bfp.readByte(mark);
                    bfp.skipRead(length);
                    if (nested != null) {
                        bfp.readFrom(nested);
                        // After a nested packet, the cursor jumps to the payload's end, so any
                        // bytes the nested codec did not consume are skipped.
                        bfp.setReadPos(len + bakPos + 1);
                    }
                    else {
                        // When len is 0 or 1, nothing after the mark and gap is read and bytes
                        // keeps its old value.
                        if (len > 1) {
                            bytes = new byte[len];
                            bfp.readBytes(bytes);
                        }
                    }
                    return this;
                }
            }

            /**
             * A 16-bit code and a kind byte. Only kind 1 also carries two ints, two bytes and a
             * DataPayload.
             */
            public final static class DataInfo extends BasePacket {
                public int code = 0;
                public byte kind = 0;
                public int intA;
                public int intB;
                public byte byteA;
                public byte byteB;
                public DataPayload body = new DataPayload();

                @Override
                public BasePacket encodeBody(BufferProcessor bfp) {
                    // kind 0 always sends code 0 and resets the field as well.
                    if (kind == 0) code = 0;
                    bfp.writeShort((short) code).writeByte(kind);
                    if (kind == 1)
                        bfp.writeInt(intA).writeInt(intB).writeByte(byteA).writeByte(byteB).writeTo(body);
                    return this;
                }

                @Override
                public BasePacket decodeBody(BufferProcessor bfp) {
                    code = ByteUtil.toUnsigned(bfp.readShort((short) code));
                    kind = bfp.readByte(kind);
                    // Any kind other than 1 ends the packet after the kind byte, leaving the
                    // remaining fields unchanged.
                    if (kind == 1) {
                        intA = bfp.readInt(intA);
                        intB = bfp.readInt(intB);
                        byteA = bfp.readByte(byteA);
                        byteB = bfp.readByte(byteB);
                        bfp.readFrom(body);
                    }
                    return this;
                }
            }

            /**
             * A tag byte followed by a DataInfo. DataRecord reuses this layout unchanged.
             */
            public static class DataWrapper extends BasePacket {
                public byte tag;
                public DataInfo info = new DataInfo();

                @Override
                public BasePacket encodeBody(BufferProcessor bfp) {
                    bfp.writeByte(tag).writeTo(info);
                    return this;
                }

                @Override
                public BasePacket decodeBody(BufferProcessor bfp) {
                    tag = bfp.readByte(tag);
                    bfp.readFrom(info);
                    return this;
                }
            }
            public static class DataRecord extends DataWrapper {}
        }

        /**
         * A lighting scene: VersionedPacket's flags byte (from version 3), a zoom flag, a node
         * count and that many 7-byte RgbcwNode entries.
         */
        public static final class ColorScenePacket extends BasePacket.VersionedPacket {
            public ArrayList<RgbcwNode> nodes = new ArrayList<>();
            public byte zoomFlag;

            /**
             * Builds an empty scene with the given zoom flag; the caller adds the nodes.
             */
            public ColorScenePacket(int flag) {
                zoomFlag = (byte) flag;
            }

            /**
             * Builds a three-node white fade. step is (period*60 - 20) / 2 in integer arithmetic:
             * period 1 gives 20, period 5 gives 140, and period 0 or below counts as 1. zoomFor
             * then yields 0 for steps below 65.025 and 64 otherwise.
             */
            public ColorScenePacket(boolean inverted, int period) {
                double[][] points = {{1.0, 0.1}, {1.0, 1.0}, {0.0, 0.0}};
                if (inverted) {
                    points = new double[][]{{0.0, 0.1}, {0.0, 1.0}, {1.0, 1.0}};
                }
                double step = ((period <= 0 ? 1 : period) * 60 - 20) / (points.length - 1);
                zoomFlag = (byte) RgbcwNode.zoomFor(step, 0.0, 255);
                // The first node fades in over 20 seconds with no predecessor. Each later node
                // takes step seconds and measures its channel change against the node before it.
                // zoomFlag is passed as flags, so 64 also selects the coarse time scale in
                // setTimes.
                boolean first = true;
                for (double[] point : points) {
                    nodes.add(new RgbcwNode(new Util.Point(point[0], point[1]), first ? 20.0 : step, 0.0,
                            nodes.size() > 0 ? nodes.get(nodes.size() - 1) : null, zoomFlag));
                    first = false;
                }
            }

            @Override
            public BasePacket encodeBody(BufferProcessor bfp) {
                super.encodeBody(bfp);
                bfp.writeByte(zoomFlag);
                // The count is one byte, so more than 255 nodes wraps and a decoder would read
                // fewer.
                bfp.writeByte((byte) nodes.size());
                for (RgbcwNode node : nodes) {
                    bfp.writeTo(node);
                }
                return this;
            }

            @Override
            public BasePacket decodeBody(BufferProcessor bfp) {
                super.decodeBody(bfp);
                zoomFlag = bfp.readByte(zoomFlag);
                // The count byte is read as unsigned, 0 to 255. Existing nodes are dropped and
                // rebuilt from the stream.
                short count = ByteUtil.unsignedByte(bfp.readByte((byte) 0));
                nodes.clear();
                for (int idx = 0; idx < count; idx++) {
                    RgbcwNode node = new RgbcwNode();
                    nodes.add(node);
                    bfp.readFrom(node);
                }
                return this;
            }

            /**
             * One scene step: transition and duration counts, followed by red, green, blue, cold
             * and warm channel bytes.
             */
            public static class RgbcwNode extends BasePacket {
                public byte transition;
                public byte duration;
                public byte red;
                public byte green;
                public byte blue;
                public byte cold;
                public byte warm;

                public RgbcwNode() {}

                /**
                 * Does nothing when color is null, which leaves an all-zero node.
                 */
                public RgbcwNode(Util.UIColor color, double transitionSec, double durationSec, RgbcwNode previous, int flags) {
                    if (color != null) {
                        setColor(color.red(), color.green(), color.blue()).setTimes(transitionSec, durationSec, previous, flags);
                    }
                }

                /**
                 * color is dereferenced whenever white is non-null, so it must not be null in that
                 * case. With white null the node stays all zero.
                 */
                public RgbcwNode(Util.UIColor color, Util.Point white, double transitionSec, double durationSec, RgbcwNode previous, int flags) {
                    if (white != null) {
                        setColor(color.red(), color.green(), color.blue()).setWhite(white.y, white.x)
                                .setTimes(transitionSec, durationSec, previous, flags);
                    }
                }

                /**
                 * Sets only the white channels and the times, passing white.y first and white.x
                 * second to setWhite.
                 */
                public RgbcwNode(Util.Point white, double transitionSec, double durationSec, RgbcwNode previous, int flags) {
                    if (white != null) {
                        setWhite(white.y, white.x).setTimes(transitionSec, durationSec, previous, flags);
                    }
                }

                // Largest channel change from the previous node (or from zero, at least 254).
                private static final int maxDelta(RgbcwNode node, RgbcwNode previous) {
                    // Example: previous red 10 and node red 250, with all other channels equal,
                    // gives 240. With no previous node even a black node yields 254, so the
                    // divisor in setTimes is nonzero in that case.
                    int[] deltas;
                    if (previous != null) {
                        deltas = new int[]{Math.abs(unsigned(previous.red) - unsigned(node.red)),
                                Math.abs(unsigned(previous.green) - unsigned(node.green)),
                                Math.abs(unsigned(previous.blue) - unsigned(node.blue)),
                                Math.abs(unsigned(previous.cold) - unsigned(node.cold)),
                                Math.abs(unsigned(previous.warm) - unsigned(node.warm))};
                    } else {
                        deltas = new int[]{Math.abs(unsigned(node.red)), Math.abs(unsigned(node.green)),
                                Math.abs(unsigned(node.blue)), Math.abs(unsigned(node.cold)),
                                Math.abs(unsigned(node.warm)), 254};
                    }
                    int max = 0;
                    for (int delta : deltas) {
                        if (delta > max) {
                            max = delta;
                        }
                    }
                    return max;
                }

                private static final short unsigned(byte value) {
                    return (short) (value & 0xff);
                }

                /**
                 * With scale 255 the threshold is 255 * 255 / 1000 = 65.025.
                 */
                private static final double zoomThreshold(int scale) {
                    return scale * 255 * 1 / 1000.0;
                }

                /**
                 * Returns 0 only when transitionSec is below the threshold and durationSec is
                 * below 10.2; otherwise returns 64, because the second test leaves zoom unchanged.
                 */
                private static final int zoomFor(double transitionSec, double durationSec, int scale) {
                    int zoom = 64;
                    if (transitionSec < zoomThreshold(scale) && durationSec < 10.2) {
                        zoom = 0;
                    } else if (transitionSec < zoomThreshold(scale) * 255.0 && durationSec < 2601.0) {}
                    return zoom;
                }

                @Deprecated
                public RgbcwNode setWhite(double level, double ratio) {
                    double coldScale = ratio > 0.5 ? 1.0 : ratio / 0.5;
                    warm = (byte) (int) ((ratio < 0.5 ? 1.0 : (1.0 - ratio) / 0.5) * (78 + 177 * (1.0 - ratio)) * level);
                    cold = (byte) (int) (coldScale * (78 + 177 * ratio) * level);
                    // The two white channels are swapped after computing.
                    byte previousWarm = warm;
                    warm = cold;
                    cold = previousWarm;
                    return this;
                }

                public RgbcwNode setColor(double r, double g, double b) {
                    Util.UIColor color = new Util.UIColor(r, g, b);
                    red = (byte) color.red();
                    green = (byte) color.green();
                    blue = (byte) color.blue();
                    return this;
                }

                public RgbcwNode setTimes(double transitionSec, double durationSec, RgbcwNode previous, int flags) {
                    // Negative times are rejected; zero is accepted.
                    if (transitionSec < 0.0 || durationSec < 0.0) {
                        throw new IllegalArgumentException("RGBCWNode.Times() need params > 0!");
                    }
                    int delta = maxDelta(this, previous);
                    int zoom;
                    // Flag bit 0x40, the 64 that zoomFor produces, switches to a coarse time scale
                    // of 255; otherwise the scale is 1.
                    if ((flags & 0x40) != 0) {
                        zoom = 255;
                    } else {
                        zoom = 1;
                    }
                    // The transition count is half the milliseconds per unit of channel change,
                    // rounded. Example: 20 s at scale 1 with delta 254 gives 20000 / 254 = 78.74,
                    // halved 39.37, plus 0.51, stored as 39. Delta 0 with a positive time gives
                    // infinity, clamped to 255; with zero time it gives NaN, which casts to 0.
                    double steps = 0.5 * (transitionSec / zoom * 1000.0 / 1.0 / delta) + 0.51;
                    transition = (byte) (int) (steps > 255.0 ? 255.0 : steps);
                    // A positive transition that rounds down to 0 is kept at 1.
                    if (transition == 0 && transitionSec > 1e-06) {
                        transition = 1;
                    }
                    // Duration counts 40 ms units: 2 s at scale 1 gives 50, and anything higher is
                    // clamped to 255. The clamped 255 is stored as byte -1 and sent as 0xFF.
                    double lastSteps = durationSec / zoom * 1000.0 / 40.0;
                    duration = (byte) (int) (lastSteps > 255.0 ? 255.0 : lastSteps);
                    Log.d("Prot",
                            "ZOOM(" + zoom + "), trans(" + transitionSec + ") to: " + (int) transition + ", last(" + durationSec + ") to: " + (int) duration);
                    return this;
                }

                /**
                 * Clamps both levels into 0 to 255, so (300, -5) gives warm 255 and cold 0.
                 */
                public RgbcwNode setWhite(int warmLevel, int coldLevel) {
                    int clampedCold = 0;
                    if (warmLevel < 0) {
                        warmLevel = 0;
                    }
                    if (coldLevel >= 0) {
                        clampedCold = coldLevel;
                    }
                    warm = (byte) (warmLevel > 255 ? 255 : warmLevel);
                    cold = (byte) (clampedCold <= 255 ? clampedCold : 255);
                    return this;
                }

                /**
                 * No clamping: each int is cut to its low byte, so 256 becomes 0.
                 */
                public RgbcwNode setColor(int r, int g, int b) {
                    red = (byte) r;
                    green = (byte) g;
                    blue = (byte) b;
                    return this;
                }

                @Override
                public BasePacket encodeBody(BufferProcessor bfp) {
                    bfp.writeByte(transition).writeByte(duration).writeByte(red).writeByte(green)
                            .writeByte(blue).writeByte(cold).writeByte(warm);
                    return this;
                }

                @Override
                public BasePacket decodeBody(BufferProcessor bfp) {
                    transition = bfp.readByte(transition);
                    duration = bfp.readByte(duration);
                    red = bfp.readByte(red);
                    green = bfp.readByte(green);
                    blue = bfp.readByte(blue);
                    cold = bfp.readByte(cold);
                    warm = bfp.readByte(warm);
                    return this;
                }
            }
        }

        /**
         * VersionedPacket's flags byte (from version 3), then a 4-byte value.
         */
        public static final class IntPacket extends BasePacket.VersionedPacket {
            public int value;

            @Override
            public BasePacket encodeBody(BufferProcessor bfp) {
                super.encodeBody(bfp);
                bfp.writeInt(value);
                return this;
            }

            @Override
            public BasePacket decodeBody(BufferProcessor bfp) {
                super.decodeBody(bfp);
                value = bfp.readInt(value);
                return this;
            }
        }

        /**
         * A kind byte then content. The caller must choose content's type before decoding.
         */
        public final static class KindedPacket extends BasePacket {
            public byte kind;
            public BufferProcessor.FieldCodec content;

            @Override
            public BasePacket encodeBody(BufferProcessor bfp) {
                bfp.writeByte(kind);
                bfp.writeField(content);
                return this;
            }

            @Override
            public BasePacket decodeBody(BufferProcessor bfp) {
                kind = bfp.readByte(kind);
                bfp.readField(content);
                return this;
            }
        }

        /**
         * Before version 3 the invert byte is sent as 1 - invert, so a stored 0 goes out as 1 and
         * decoding flips it back.
         */
        public final static class FlagPacket extends BasePacket.VersionedPacket {
            public byte invert;
            public byte flag;

            @Override
            public BasePacket encodeBody(BufferProcessor bfp) {
                super.encodeBody(bfp);
                // When flags is nonzero nothing follows the flags byte, yet decodeBody always
                // reads invert and flag.
                if (flags == 0)
                    bfp.writeByte((byte) (getVersion() >= 3 ? (int)invert : 1 - invert)).writeByte(flag);
                return this;
            }

            @Override
            public BasePacket decodeBody(BufferProcessor bfp) {
                super.decodeBody(bfp);
                invert = bfp.readByte(invert);
                if (getVersion() < 3) invert = (byte) (1 - invert);
                flag = bfp.readByte(flag);
                return this;
            }
        }

        /**
         * A kind byte followed by a 4-byte index.
         */
        public final static class IndexedPacket extends BasePacket {
            public byte kind  = 0;
            public int  index = 0;

            @Override
            public BasePacket encodeBody(BufferProcessor bfp) {
                bfp.writeByte(kind).writeInt(index);
                return this;
            }

            @Override
            public BasePacket decodeBody(BufferProcessor bfp) {
                kind = bfp.readByte();
                index = bfp.readInt(index);
                return this;
            }
        }
    }

    /**
     * Adds a leading flags byte from version 3 on. Subclasses call super first, so flags precedes
     * their own fields.
     */
    public static class VersionedPacket extends BasePacket {
        public byte flags = 0;

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            if (this.getVersion() >= 3)
                bfp.writeByte(flags);
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            if (this.getVersion() >= 3)
                flags = bfp.readByte(flags);
            return this;
        }
    }

    /**
     * Encodes and decodes zero bytes, so encode on it returns 0.
     */
    public static class EmptyPacket extends BasePacket {
        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            return this;
        }
    }

    /**
     * typeA, typeB and a FramedPacket body. Subclasses implement apply to fill in routing ids and
     * sequence numbers before encoding.
     */
    public abstract static class UpdatePacketBase extends BasePacket {
        public short typeA;
        public short typeB;
        /**
         * Each instance gets its own FramedPacket, whose body must be set before coding.
         */
        public FramedPacket body = new FramedPacket();

        public abstract UpdatePacketBase apply(UniId alarmId, UniId otherId, int sn, UniId ownerId, int packetId);

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            bfp.writeShort(typeA).writeShort(typeB).writeTo(body);
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            typeA = bfp.readShort(typeA);
            typeB = bfp.readShort(typeB);
            bfp.readFrom(body);
            return this;
        }
    }

    /**
     * Sends only the framed body: typeA and typeB are never written or read, and apply changes
     * nothing.
     */
    public static class NoopUpdatePacket extends UpdatePacketBase {
        @Override
        public UpdatePacketBase apply(UniId alarmId, UniId otherId, int sn, UniId ownerId, int packetId) {
            return this;
        }

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            bfp.writeTo(body);
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            bfp.readFrom(body);
            return this;
        }
    }

    /**
     * The status byte that follows a reply's frame header: 0 OK, 3, 7, 8 auth failed, 11 not joined.
     */
    public static class StatusHeader extends BasePacket {
        public byte code = 0;

        @Override
        public BasePacket encodeBody(BufferProcessor bfp) {
            bfp.writeByte(code);
            return this;
        }

        @Override
        public BasePacket decodeBody(BufferProcessor bfp) {
            code = bfp.readByte(code);
            return this;
        }
    }
}
