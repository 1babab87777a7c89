/*
 * Reads and writes big-endian integers, raw byte runs and pluggable field codecs against one
 * caller-supplied byte array, using separate read and write cursors that both begin at a start
 * offset. Packets plug in through readFrom and writeTo, which pass this processor to the packet's
 * decodeBody or encodeBody so the packet can chain field calls. Callers must size the array for
 * every write, since overruns surface only as array index exceptions.
 */
package com.ws.up.base.codec;

public class BufferProcessor {
    private byte[] buffer;
    private int writePos;
    private int readPos;
    /**
     * Fixed at construction; setReadPos and setWritePos reject any position below it.
     */
    private int start;

    public BufferProcessor(byte[] buf, int from) {
        if (buf == null) {
            throw new IllegalArgumentException("BufferProcessor must init with a buf not null!");
        }
        buffer = buf;
        // Both cursors start at from, so bytes before it are left alone; with from=4 the first
        // write lands at index 4.
        writePos = start = from;
        readPos = start;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getReadPos() {
        return readPos;
    }

    /**
     * Any pos at or above start is accepted and returned; a smaller one raises
     * IllegalArgumentException.
     */
    public int setReadPos(int pos) {
        if (start <= pos && start <= buffer.length) {
            readPos = pos;
            return readPos;
        }
        throw new IllegalArgumentException("BufferProcessor::ReadPos param error");
    }

    public BufferProcessor readFrom(BasePacket packet) {
        if (packet != null) {
            packet.decodeBody(this);
        }
        return this;
    }

    public BufferProcessor readField(FieldCodec codec) {
        if (codec != null) {
            // The codec returns how many bytes it consumed, and that count advances the read
            // cursor.
            readPos += codec.decode(buffer, readPos);
        }
        return this;
    }

    public short readShort(short ignored) {
        // Masking with 0xFF stops negative bytes from sign-extending; bytes 0x12 0x34 give 0x1234.
        short value = (short) (((buffer[readPos] & 0xFF) << 8) | (buffer[readPos + 1] & 0xFF));
        readPos += 2;
        return value;
    }

    public int readInt(int ignored) {
        int value = (((buffer[readPos] & 0xFF) << 24) +
                ((buffer[readPos + 1] & 0xFF) << 16) +
                ((buffer[readPos + 2] & 0xFF) << 8) +
                (buffer[readPos + 3] & 0xFF));
        readPos += 4;
        return value;

    }

    public long readLong(long ignored) {
        // Shifts in eight bytes, most significant first; bytes 00 00 00 00 00 00 01 00 give 256.
        long value = (buffer[readPos++] & 0xff);
        for (int i = 0; i < 7; i++) {
            value <<= 8;
            value |= (buffer[readPos++] & 0xff);
        }
        return value;
    }

    public byte readByte(byte ignored) {
        return (byte) (buffer[readPos++] & 0xFF);
    }

    public byte readByte() {
        return buffer[readPos++];
    }

    public BufferProcessor readBytes(byte[] bytes) {
        if (bytes != null) {
            // The target array is filled completely, so its length decides how many bytes are
            // consumed.
            System.arraycopy(buffer, readPos, bytes, 0, bytes.length);
            readPos += bytes.length;
        }
        return this;
    }

    public BufferProcessor skipRead(int n) {
        readPos += n;
        return this;
    }

    public BufferProcessor skipWrite(int n) {
        writePos += n;
        return this;
    }

    public BufferProcessor writeByte(byte value) {
        buffer[writePos++] = value;
        return this;
    }

    public BufferProcessor writeTo(BasePacket packet) {
        if (packet != null) {
            packet.encodeBody(this);
        }
        return this;
    }

    public BufferProcessor writeField(FieldCodec codec) {
        if (codec != null) {
            writePos += codec.encode(buffer, writePos);
        }
        return this;
    }

    public BufferProcessor writeShort(short value) {
        buffer[writePos++] = (byte) ((value >> 8) & 0xff);
        buffer[writePos++] = (byte) (value & 0xff);
        return this;
    }

    public BufferProcessor writeInt(int value) {
        buffer[writePos++] = (byte) ((value >> 24) & 0xff);
        buffer[writePos++] = (byte) ((value >> 16) & 0xff);
        buffer[writePos++] = (byte) ((value >> 8) & 0xff);
        buffer[writePos++] = (byte) (value & 0xff);
        return this;
    }

    public BufferProcessor writeLong(long value) {
        // big-endian: fill the 8 bytes backwards from the end
        writePos += 8;
        // The loop walks writePos back to its original value, so the next line moves it past the
        // value; writing at 10 fills indexes 10 to 17 and leaves writePos at 18.
        for (int j = 7; j >= 0; j--) {
            buffer[--writePos] = (byte) (value & 0xFF);
            value >>= 8;
        }
        writePos += 8;
        return this;
    }

    public BufferProcessor writeBytes(byte[] bytes) {
        if (bytes != null) {
            System.arraycopy(bytes, 0, buffer, writePos, bytes.length);
            writePos += bytes.length;
        }
        return this;
    }

    public BufferProcessor writeBytes(byte[] bytes, int size) {
        if (bytes != null) {
            // Only the first size bytes are copied; a size larger than bytes.length throws.
            System.arraycopy(bytes, 0, buffer, writePos, size);
            writePos += size;
        }
        return this;
    }

    public int getWritePos() {
        return writePos;
    }

    public int setWritePos(int pos) {
        if (start <= pos && start <= buffer.length) {
            writePos = pos;
            return writePos;
        }
        throw new IllegalArgumentException("BufferProcessor::WritePos param error");
    }

    /**
     * Each method works at pos and returns the number of bytes it wrote or read, which the
     * processor adds to the matching cursor.
     */
    public interface FieldCodec {
        int encode(byte[] buf, int pos);

        int decode(byte[] buf, int pos);
    }
}
