/*
 * PacketWriter that fills the target buffer from a framed packet through UdpManager.writeMessage,
 * so the framed packet can be handed to EncryptedPacket-style packing.
 */
package com.ws.up.base.comm;

import java.nio.ByteBuffer;

import com.ws.commons.proto.binary.PacketWriter;
import com.ws.up.base.codec.BasePacket;

final class UdpReaderAdapter implements PacketWriter {
    private final BasePacket.FramedPacket source;

    private UdpReaderAdapter(BasePacket.FramedPacket source) {
        this.source = source;
    }

    public static PacketWriter create(BasePacket.FramedPacket source) {
        return new UdpReaderAdapter(source);
    }

    @Override
    public int writeTo(ByteBuffer byteBuffer) {
        // The byte count reported is whatever writeMessage returns for this source and buffer.
        return UdpManager.writeMessage(source, byteBuffer);
    }
}
