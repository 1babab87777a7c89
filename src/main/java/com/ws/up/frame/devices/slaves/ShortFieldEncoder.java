/*
 * Field codec that writes one short value at the given offset and returns the number of bytes the
 * BufferProcessor advanced. Decode does nothing and returns 0.
 */
package com.ws.up.frame.devices.slaves;

import com.ws.up.base.codec.BufferProcessor;


final class ShortFieldEncoder implements BufferProcessor.FieldCodec{

    final short value;

    ShortFieldEncoder(short value) {
        this.value = value;
    }

    @Override
    public int encode(byte[] buffer, int offset) {
        BufferProcessor bp = new BufferProcessor(buffer,offset);

        int posStart = bp.getWritePos();
        bp.writeShort(value);
        int posEnd = bp.getWritePos();

        // The length is measured from the write positions rather than fixed at 2, so it follows
        // however writeShort encodes the value.
        return posEnd - posStart;
    }

    @Override
    public int decode(byte[] buffer, int offset) {
        return 0;
    }
}
