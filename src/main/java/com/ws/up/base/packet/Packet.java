/*
 * Holds one packet: its CommAddr, a byte buffer and how many of the buffer's bytes count as data.
 * toProcessor builds a new CodecFactory on each call to get a BufferProcessor suited to the
 * address type.
 */
package com.ws.up.base.packet;

import com.ws.up.base.codec.BufferProcessor;
import com.ws.up.base.codec.CodecFactory;
import com.ws.up.base.comm.CommAddr;
import com.ws.utils.ByteUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class Packet {
    public CommAddr address;         // 网络地址
    public byte[] buffer;         // 报文数据
    public int length;          // 报文长度
    Packet.Marker processor = null;
    public AtomicBoolean active = new AtomicBoolean(true);
    public boolean valid = true;

    public int sequence;

    public Packet(CommAddr addr)
    {
        address = addr;
        buffer = new byte[256];
        length = buffer.length;
    }

    public Packet(CommAddr addr, byte[] buf)
    {
        address = addr;
        buffer = buf;
        length = buffer == null ? 0 : buffer.length;
    }

    public BufferProcessor toProcessor() {
        if (address != null && buffer != null) {
            return new CodecFactory(this).getCodec().toBufferProcessor();
        }
        return null;
    }

    public int lastIndex() {
        return buffer != null ? buffer.length - 1 : 0;
    }

    public String describe() {
        // Bytes are printed only when length is positive and differs from the buffer size, so a
        // new 256-byte packet shows "[256]--". A null buffer has length 0, and the check stops
        // before reading buffer.length.
        return "[" + length + "]" + (length > 0 && length != buffer.length ? ByteUtils.format(buffer, length) : "--");
    }

    @Override
    public String toString() {
        return address + " << " + describe();
    }

    public static final class Marker {
    }
}
