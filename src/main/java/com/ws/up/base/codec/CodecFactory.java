/*
 * Picks a BaseCodec for a Packet from the type of its address and turns it into a BufferProcessor
 * over the packet's buffer. classify maps the address type to a kind from 0 to 3, createCodec maps
 * the kind to one of three subclasses, and each constructor sets size from CHUNK_SIZES, which
 * toBufferProcessor passes along with the buffer. The instance constructor runs createCodec once
 * and keeps the result for getCodec; a null packet leaves it null.
 */
package com.ws.up.base.codec;

import com.ws.up.base.packet.Packet;

public class CodecFactory {
    private Packet packet = null;

    public CodecFactory(Packet packet) {
        this.packet = packet;
        if (this.packet != null) {
            codec = createCodec(this.packet);
        }
    }

    /**
     * Kind 0 builds Variant2Codec and kind 2 builds Variant0Codec; CHUNK_SIZES[0] and [2] are both
     * 0, so the size comes out the same either way. Kind 3 matches no case and returns null.
     */
    public static BaseCodec createCodec(Packet packet) {
        BaseCodec codec = null;
        switch (BaseCodec.classify(packet)) {
            case 0:
                codec = new Variant2Codec(packet);
                break;
            case 1:
                codec = new Variant1Codec(packet);
                break;
            case 2:
                codec = new Variant0Codec(packet);
                break;
        }
        return codec;
    }

    private BaseCodec codec = null;

    public BaseCodec getCodec() {
        return codec;
    }

    public static final class Variant0Codec extends BaseCodec {

        public Variant0Codec(Packet packet) {
            super(packet);
            size = CHUNK_SIZES[0];
        }
    }

    public static final class Variant2Codec extends BaseCodec {

        public Variant2Codec(Packet packet) {
            super(packet);
            size = CHUNK_SIZES[2];
        }
    }

    public static final class Variant1Codec extends BaseCodec {

        public Variant1Codec(Packet packet) {
            super(packet);
            size = CHUNK_SIZES[1];
        }
    }
    public static class BaseCodec {
     int kind = 3;
        byte[] buffer = null;
        int size = -1;

        public BaseCodec(Packet packet) {
            buffer = packet.buffer;
            kind = classify(packet);
            size = CHUNK_SIZES[kind];
        }

        /**
         * Example: address type 5 gives kind 1 and thus size 4; any type outside 0 to 5 gives kind
         * 3.
         */
        public static final int classify(Packet packet) {
            int result = -1;
            switch (packet.address.getAddrType()) {
                case 2:
                case 3:
                    result = 0;
                    break;
                case 5:
                    result = 1;
                    break;
                case 0:
                case 1:
                case 4:
                    result = 2;
                    break;
                default:
                    result = 3;
                    break;
            }
            return result;
        }

        protected static final int[] CHUNK_SIZES = {
                0,
                4,
                0,
                -1
        };

        public BufferProcessor toBufferProcessor() {
            return new BufferProcessor(buffer, size);
        }
    }
}
