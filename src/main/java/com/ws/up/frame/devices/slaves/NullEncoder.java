/*
 * Field codec that contributes nothing to a packet: encode writes no bytes, decode consumes none,
 * and both return a length of 0.
 */
package com.ws.up.frame.devices.slaves;

import com.ws.up.base.codec.BufferProcessor;


final class NullEncoder implements BufferProcessor.FieldCodec {

    @Override
    public int encode(byte[] buffer, int offset) {
        return 0;
    }

    @Override
    public int decode(byte[] buffer, int offset) {
        return 0;
    }
}
