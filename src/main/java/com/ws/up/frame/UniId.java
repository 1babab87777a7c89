/*
 * Holds a 64-bit identifier as eight big-endian bytes, and uses its long value for comparison,
 * hashing, copying and save/restore. An instance is built from a long, from exactly eight bytes,
 * or by create, which stamps the current time; zero marks an invalid ID. encode and decode copy
 * the raw eight bytes to or from a buffer at an offset, and toUuid places the value inside a UUID
 * with fixed bits around it.
 */
package com.ws.up.frame;

import com.ws.utils.ByteUtils;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.up.base.codec.BufferProcessor;

import java.util.Map;
import java.util.UUID;

/**
 * 统一的ID结构
 * 
 * <br>以8字节保存64位的ID数值
 */
public class UniId 
implements BufferProcessor.FieldCodec, ISaveRestore {
    /**
     * Always eight bytes, most significant first; every constructor fills all of them.
     */
    byte[] bytes = new byte[8];
    
    /**
     * 不初始化时，就是一个无效值
     */
    @Deprecated
    public UniId() {
        this(0);
    }
    
    /**
     * 按高位在前的顺序将长整型写入8个字节
     */
    public UniId(long id) {
        // Big-endian: byte 7 takes the low eight bits, so id 0x0102 gives bytes[6] = 0x01,
        // bytes[7] = 0x02 and zeros before them.
        for(int i=0; i<8; i++) {
            bytes[7 - i] = (byte)((id >> (i * 8)) & 0xFF);
        }
    }
    
    public UniId(byte[] id) {
        // Exactly eight bytes are required; they are copied, so later changes to the caller's
        // array do not affect this ID.
        if(id == null || id.length != 8) throw new IllegalArgumentException("UniId must init with a valid byte[]!");
        
        System.arraycopy(id, 0, bytes, 0, 8);
    }
    
    /**
     * 将8字节数组（高位在前）转换成长整型
     */
    public static long bytesToLong(byte[] bytes) {
        // Reads bytes 0 to 7 big-endian. Masking with 0xFF stops sign extension, so a byte of -1
        // adds 255, not all ones.
        long ld = 0L;
        
        ld = bytes[0] & 0xFF;
        for(int i=1; i<8; i++) {
            ld = ld << 8 | bytes[i] & 0xFF;
        }
        
        return ld;
    }
    
    /**
     * 创建方法，根据参数取不同方式：
     * 
     * <ul>
     *   <li>0 表示用当前时间戳创建新ID：首字节清零，末字节为随机数
     *   <li>其他值表示创建一个无效ID（值为0）
     * </ul>
     */
    public static final UniId create(final int type) {
        UniId id = null;
        
        if(type == 0) { // 采用时间戳创建ID
            long time = System.currentTimeMillis();
            id = new UniId(time);
            // Clearing byte 0 keeps the value non-negative; byte 7 is then replaced by a random
            // value from 0 to 254, stored as a signed byte.
            id.bytes[0] = 0;
            id.bytes[7] = (byte)(Math.random() * 255);
        }
        else { // 创建一个无效ID
            id = new UniId(0L);
        }
        
        return id;
    }
    
    /**
     * 将long整形写入到具体的字节数组中<br>
     */
    public static byte[] writeLongTo(byte[] b, long u) {
       // Inverse of bytesToLong, writing into the caller's array, which must hold at least eight
       // entries; the same array is returned.
       for(int i=0; i<8; i++) {
           b[i] = (byte)((u >> ((7 - i) * 8))& 0xFF);
       }
       return b;
    }
    
    /**
     * 这里没有任何判断，就直接写入了，所以要用户自己保证缓存足够
     */
    @Override
    public int encode(byte[] buffer, int offset) {
        // bytes
        BufferProcessor proc = new BufferProcessor(buffer, offset);
        
        int len0 = proc.getWritePos();
        proc.writeBytes(bytes);
        int len1 = proc.getWritePos() - len0;
        
        return len1;
    }
    
    @Override
    public void save(Map map) {
    	// Stored as the long value under key id; restore reads it back as a Long and writes it
    	// into the existing array, changing this object in place.
    	ISRUtil.saveObject(getLong(), "id", map);
    }
    
    public boolean isValid() {
        // Zero is the value given by create with a nonzero type and by the no-argument
        // constructor.
        return getLong() != 0;
    }
    
    /**
     * <decode
     * 
     * 这里直接就假定了缓存有足够的数据来取，见{@link #encode(byte[], int)}
     */
    @Override
    public int decode(byte[] buffer, int offset) {
        BufferProcessor proc = new BufferProcessor(buffer, offset);
        
        int len0 = proc.getReadPos();
        proc.readBytes(bytes); // 如果空间不够就异常了
        int len1 = proc.getReadPos() - len0;
        
        return len1;
    }

    /**
     * getLong 
     * <br>获取ID的长整形表示
     * @return long ID的长整型表示
     */
    public long getLong() { 
       return bytesToLong(bytes); 
    }
    
    @Override
    public Object restore(Map map) {
    	writeLongTo(bytes, (Long) ISRUtil.restoreObject(getLong(), "id", map));
    	return this;
    }
    
    /**
     * getBytes 
     * <br>获取实际的字节内容拷贝
     * @return byte[] 长度为8的字节数组
     */
    public byte[] getBytes() {
        // Returns a copy so callers cannot change this ID's bytes.
        return bytes.clone();
    }
    
    @Override
    public Object clone() {
        return copy();
    }
    
    /**
     * 拷贝新对象
     * @return
     */
    public UniId copy() {
        // Rebuilding from the long gives the copy its own array.
        UniId other = new UniId(getLong());
        
        return other;
    }
    
    public UUID toUuid() {
        // The high 32 bits of the ID fill the low half of the most significant long, and the low
        // 32 bits fill the high half of the least significant long. The mask drops sign extension
        // from the shift; ID 0x0000000100000002 gives 0x8008880800000001 and 0x0000000288088888.
        return new UUID(0x8008880800000000L | ((getLong() >> 32) & 0xFFFFFFFFL), 
                        getLong() << 32 | 0x88088888L);
    }
    
    @Override
    public boolean equals(Object obj) {    
        if(obj instanceof UniId && ((UniId)obj).getLong() == this.getLong()) {
            return true;
        }
        
        return false;
    }
    
    public int hashCode() {
       long code = getLong();
       
       // Adds the two 32-bit halves, so 0x0000000100000002 hashes to 3; equal IDs have equal longs
       // and therefore equal hashes.
       return (int)((code & 0xFFFFFFFFL) + ((code >> 32) & 0xFFFFFFFFL));
    }
    
    @Override
    public String toString() {
    	return ByteUtils.toHex(bytes);
    }

}
