/*
 * PacketWriter that copies a byte array unchanged into the target buffer through
 * UdpConnection.writeRawBytes; UdpConnection.write uses it when packing without a key.
 */
package com.ws.up.base.comm;

import java.nio.ByteBuffer;

import com.ws.commons.proto.binary.PacketWriter;

final class PayloadWriterC implements PacketWriter {
    private final byte[] payload;

    private PayloadWriterC(byte[] payload) {
        this.payload = payload;
    }

    public static PacketWriter create(byte[] payload) {
        return new PayloadWriterC(payload);
    }

    @Override
    public int writeTo(ByteBuffer byteBuffer) {
        // Returns the payload length, and throws BufferOverflowException if the buffer has less
        // room left.
        return UdpConnection.writeRawBytes(payload, byteBuffer);
    }
}
