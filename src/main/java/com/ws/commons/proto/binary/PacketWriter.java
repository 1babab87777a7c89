package com.ws.commons.proto.binary;

import java.nio.ByteBuffer;

/**
 * Writes a packet into a buffer.
 */
public interface PacketWriter {
    int writeTo(ByteBuffer buf);
}
