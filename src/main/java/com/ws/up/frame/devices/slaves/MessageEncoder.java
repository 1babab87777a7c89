/*
 * Field codec that copies a whole framed packet into a buffer at the given offset, then overwrites
 * one byte of that copy. Decoding reads nothing and returns 0.
 */
package com.ws.up.frame.devices.slaves;

import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;

final class MessageEncoder implements BufferProcessor.FieldCodec{
    final BasePacket.FramedPacket message;

    MessageEncoder(BasePacket.FramedPacket message) {
        this.message = message;
    }

    @Override
    public int encode(byte[] buffer, int offset) {
        BufferProcessor bp = new BufferProcessor(buffer,offset);
        int pos = bp.getWritePos();
        bp.writeTo(message);
        int msgLen = bp.getWritePos() - pos;
        // overwrite the byte at offset 4 of the written message with 0xFF
        bp.setWritePos(pos+4);
        bp.writeByte((byte)0xFF);

        return msgLen;
    }

    @Override
    public int decode(byte[] buffer, int offset) {
        return 0;
    }
}
