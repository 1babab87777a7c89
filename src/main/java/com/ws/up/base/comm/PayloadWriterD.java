/*
 * PacketWriter that copies a byte array unchanged into the target buffer through
 * UdpConnection.writeRawPayload; UdpConnection.write uses it when packing with the peer's key.
 */
package com.ws.up.base.comm;

import java.nio.ByteBuffer;

import com.ws.commons.proto.binary.PacketWriter;

final class PayloadWriterD implements PacketWriter {
    private final byte[] payload;

    private PayloadWriterD(byte[] payload) {
        this.payload = payload;
    }

    public static PacketWriter create(byte[] payload) {
        return new PayloadWriterD(payload);
    }

    @Override
    public int writeTo(ByteBuffer byteBuffer) {
        // Returns the payload length, and throws BufferOverflowException if the buffer has less
        // room left.
        return UdpConnection.writeRawPayload(payload, byteBuffer);
    }
}
