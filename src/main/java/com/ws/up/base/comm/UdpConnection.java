/*
 * Represents one UDP peer as a CommChannel. The constructor resolves the peer's socket address
 * from a direct or relay CommAddr; write() wraps a Packet with EncryptedPacket and hands the
 * datagram to UdpManager; incoming datagrams arrive through onPacket(). onPacket() either forwards
 * the decoded payload straight to the listener set by setListener() or parks the newest datagram
 * in a one-slot queue that read() and RecvTask drain. A send can block the caller on a SendWaiter
 * until the manager reports the datagram sent or the timeout passes. The peer's UniId is derived
 * from rawId, mixed with the local user's id for relay peers.
 */
package com.ws.up.base.comm;

import android.util.Log;

import com.ws.commons.proto.binary.EncryptedPacket;
import com.ws.up.base.packet.Packet;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Connection object for a peer reached over UDP, directly or through a relay.
 */
public class UdpConnection extends CommChannel {
    private static final String TAG = UdpConnection.class.getSimpleName();
    private CommAddr addr = null;
    
    public int mode = 0;     //0 for direct mode, 1 for relay mode
    private SocketAddress remoteAddr;        //remote address
    
    private UdpManager manager;
    
    private CommChannel.ResultCallback listener = null;
    
    /**
     * Holds at most one datagram; onPacket() replaces whatever is waiting, so readers only ever
     * see the newest packet.
     */
    private ArrayBlockingQueue recvQueue;
    
    public boolean busy = false;
    
    public AtomicInteger sequence = new AtomicInteger(0);
    public DatagramPacket packet;

    /**
     * Advanced by nextCounter(); being a short, it wraps from 32767 to -32768.
     */
    private short counter = 0;      //packet counter

    /**
     * The peer id as given; getId() uses it directly for direct addresses and XORs it with the
     * user's id for relay addresses.
     */
    private long rawId;

    /**
     * @param address : the peer address
     * @param parent : the manager that sends the packets
     * @param id : raw id of the peer
     */
    public UdpConnection(CommAddr address, UdpManager parent, long id) {
        addr = address;
        // Type 0 is a direct IP address. Every other type is read as an Ip4UdpRelayAddress and
        // sets relay mode, while getId() recognises only types 0 and 4.
        if(address.addrType == 0) {    
            mode = 0;
            CommAddr.IpAddr iaddr = (CommAddr.IpAddr) address.addr;
            InetAddress rAddr = null;
            try {
                // getByAddress throws when the ip array is not 4 or 16 bytes long; the exception
                // is only printed, and rAddr stays null for the socket address.
                rAddr = InetAddress.getByAddress(iaddr.ip);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            remoteAddr = new InetSocketAddress(rAddr, iaddr.port);
        } else {
            mode = 1;
            CommAddr.Ip4UdpRelayAddress iaddr = (CommAddr.Ip4UdpRelayAddress) address.addr;
            InetAddress rAddr = null;
            try {
                rAddr = InetAddress.getByAddress(iaddr.ip);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            remoteAddr = new InetSocketAddress(rAddr, iaddr.port);
        }
        this.manager = parent;
        
        this.recvQueue = new ArrayBlockingQueue(1);
        this.rawId = id;
        state = 6; // disconnected
    }

    /**
     * Copies the whole payload at the buffer's position and reports its length; a buffer with less
     * room left throws BufferOverflowException.
     */
    static int writeRawBytes(byte[] payload, ByteBuffer byteBuffer) {
        byteBuffer.put(payload);
        return payload.length;
    }

    /**
     * Performs the same copy as writeRawBytes, reached through PayloadWriterD when a packet is
     * packed with the peer's key.
     */
    static int writeRawPayload(byte[] payload, ByteBuffer byteBuffer) {
        byteBuffer.put(payload);
        return payload.length;
    }

    public void setListener(CommChannel.ResultCallback l) {
        this.listener = l;
    }
    
    /**
     * With a listener set, datagrams skip the queue and reach it unpacked, as read() hands them
     * on (the payload that write() packed), with status 0.
     */
    public void onPacket(DatagramPacket msg) {
        // While a listener is set, nothing reaches recvQueue, so read() and RecvTask only see
        // datagrams that arrived when no listener was set.
        if(listener != null) {
            Packet data = new Packet(addr);
            // Copies only getLength() bytes, because the datagram's backing array can be larger
            // than the message.
            ByteBuffer src = ByteBuffer.allocate(msg.getLength());
            src.put(msg.getData(), 0, msg.getLength());
            ByteBuffer payload = EncryptedPacket.parse(src).payload;
            data.buffer = new byte[payload.remaining()];
            payload.get(data.buffer);
            data.length = data.buffer.length;
            listener.onRead(data, 0);
            Log.i(TAG, "direct forward a packet to listener");
            return;
        }
            
        // drop any queued packet first
        recvQueue.poll();
        
        // The poll above emptied the single slot, so this offer normally succeeds; the fallback
        // runs only if another thread refilled the slot in between.
        if(!recvQueue.offer(msg)) {
            // this case, recv queue is full already, try to discard the old packet and insert again
            Log.i(TAG, "recv queue is full ? ");
            if(null == recvQueue.poll())
                Log.e(TAG, "can not poll a packet from the recv queue , but it is full?");
            
            if(!recvQueue.offer(msg))
                Log.e(TAG, "still fails to enqueue?");
        }
        else
            Log.i(TAG, "added a packet!");
    }
    
    /**
     * Write packet to the peer to which this connection belongs.
     */
    @Override
    public boolean write(Packet ubSend, ResultCallback cb, long timeout) {
        // A zero or negative length is rejected before any packing; no callback fires and false is
        // returned.
        if(ubSend.length <= 0) {
            Log.e(TAG, "message length should not <= 0: " + ubSend.length);
            return false;
        }
        
        byte[] msg;
        
        // Either branch leaves msg holding the first length bytes of the buffer; valid also
        // decides below whether the key may be used.
        if(ubSend.valid)
            msg = Util.subBytes(ubSend.buffer, 0, ubSend.length);
        else {
            msg = new byte[ubSend.length];
            System.arraycopy(ubSend.buffer, 0, msg, 0, msg.length);
        }
        
        long lid = getId().getLong();
        
        ByteBuffer buffer;
        // Packing falls back to the keyless form when CoreData has no key for this peer's id or
        // the packet is not valid; only a valid packet to a keyed peer is packed with lid.
        if(!CoreData.getInstance().idKeysMap.containsKey(lid) || !ubSend.valid) {
            buffer = EncryptedPacket.packWithoutKey(PayloadWriterC.create(msg), true);
        } else {
            buffer = EncryptedPacket.pack(PayloadWriterD.create(msg), true, lid, true);
        }
        
        ((Buffer) buffer).flip();
        // After the flip, remaining() is the packed size, so ubSend.length now holds the length
        // sent on the wire, not the payload length, and that is what onWritten callers see.
        ubSend.length = buffer.remaining();
        msg = new byte[ubSend.length];
        buffer.get(msg, 0, ubSend.length);
        DatagramPacket packet = new DatagramPacket(msg, 0, msg.length);
        packet.setSocketAddress(remoteAddr);
        
        // A negative timeout sends without waiting and never calls cb.
        if(timeout < 0)
            manager.sendPacket(packet, null);
        else {
            long t = System.currentTimeMillis();
            SendWaiter lis = new SendWaiter(this);
            // Holding the waiter's lock across sendPacket() means onSent(), which locks the same
            // object, cannot notify before wait() has released the lock, so a send completed
            // quickly by another thread is not missed.
            synchronized(lis) {
                manager.sendPacket(packet, lis);
                try {
                    lis.wait(timeout); // that can be considered as TIMEOUT
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    // An interrupted wait restores the interrupt flag and reports status 1, yet
                    // still returns true, because the datagram has already been handed to the
                    // manager.
                    cb.onWritten(ubSend, 1);
                    return true;
                }
            }
            long t2 = System.currentTimeMillis();
            Log.i(TAG, "Send period:" + (t2-t) + ", timeout:" + timeout);
            // Success is judged by elapsed time, not by whether notify came. With timeout 500, a
            // send reported after 120 ms gives status 0, while no report lets wait() run out at
            // about 500 ms and gives status 1.
            if(t2 - t >= timeout)
                // considered as TIMEOUT
                cb.onWritten(ubSend, 1);
            else
                cb.onWritten(ubSend, 0);
        }
        
        return true;
    }

    @Override
    public void setIndex(int ind) {
        super.setIndex(ind);
    }
    
    /**
     * Anyway, do try to read if timeout is valid...
     */
    @Override
    public boolean read(Packet ubData, ResultCallback cb, long timeout) {
        boolean ret = false;
        
        Log.d(TAG, "AsyncRecv called, timeout:" + timeout);
        
        // A negative timeout returns at once and lets a RecvTask on the shared TaskPool deliver
        // the result to cb.
        if(timeout < 0) {
            TaskPool.getQueue().post(new RecvTask(ubData, cb, this));
        
            ret = true;
        } else if(timeout >= 0) {
            // do recv in current-calling-thread, blocking

            DatagramPacket dp = null;
            // Clearing first means only a datagram that arrives after this call is returned.
            recvQueue.clear();
            
            try {
                // A timeout of 0 is treated as waiting practically forever, for 10 days.
                if(timeout != 0)
                    dp = (DatagramPacket) recvQueue.poll(timeout, TimeUnit.MILLISECONDS);
                else
                    dp = (DatagramPacket) recvQueue.poll(10, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                Log.e(TAG, "poll wait interrupted!", e);
                cb.onRead(ubData, 3); // error
                return false;
            }
            if(dp == null) {
                cb.onRead(ubData, 1); // timeout
                return false;
            }

            // getData() returns the datagram's whole backing array, so the length must come from
            // getLength().
            ubData.buffer = dp.getData();
            ubData.length = dp.getLength();

            // At least 256 bytes are allocated before copying; for example, a 40-byte datagram
            // still gets a 256-byte buffer.
            ByteBuffer src = ByteBuffer.allocate(Math.max(256, ubData.length));
            src.put(ubData.buffer, 0, ubData.length);
            EncryptedPacket objRaw = EncryptedPacket.parse(src);
            
            byte[] raw = new byte[objRaw.payload.remaining()];
            objRaw.payload.get(raw);
            // From here on, ubData holds only the EncryptedPacket payload, not the raw datagram.
            ubData.buffer = raw;
            ubData.length = raw.length;
            
            // The result goes both to cb and, through the dispatcher, to its CommListeners as
            // onMessage by way of RecvResultCallback.
            cb.onRead(ubData, 0);
            this.dispatcher.post(new RecvResultCallback(this, ubData));
            
            ret = true;
        } else {
            Log.e(TAG, "this is not even possible");
            ret = true;
        }
        return ret;
    }

    @Override
    protected CommAddr createAddress() {
        return addr;
    }

    /**
     * Get the device name associate with this connection.
     */
    @Override
    public String getDeviceName() {
        String name = "";

        // A device known to idManager supplies its stored name; otherwise a name is built from the
        // channel index and the id's hash.
        BaseDevice dev = CoreData.getInstance().idManager.getDevice(this.getId());
        if(dev == null) {
            // With no known device and a null address, the empty string is returned.
            if(this.addr.addr != null) {
                String head = "Unknown ";
                switch(this.index) {
                // light types
                case 0:
                case 10240:
                case 10241:
                case 10242:
                case 10243:
                case 10244:
                    head = "Light ";
                    Log.i(TAG, "##@@@@ INSERTED A X_Light DEVICE id:" + this.getId());
                    break;
                // plug types
                case 10256:
                case 10257:
                case 10258:
                case 10259:
                    head = "Plug ";
                    Log.i(TAG, "##@@@@ INSERTED A PLUG DEVICE id:" + this.getId());
                    break;
                default:
                    head = "Unknown ";
                    Log.e(TAG, "unknown device type:" + this.index);
                    break;
                }
                
                // Example: index 10256 and hashCode 300 give 300 % 127 = 46, so the name is "Plug
                // 46"; a negative hash keeps its sign, so -5 gives "Plug -5".
                int id = this.getId().hashCode();
                id = id % 127;
                name = head + id;
            }
        }
        else
            name = dev.getName();
        
        return name;
    }

    @Override
    public boolean connect() {
        Log.i(TAG, "Conn called!");
        setState(4); // connected
        return true;
    }

    @Override
    public boolean disconnect() {
        Log.i(TAG, "DisConn called");
        setState(6); // disconnected
        return true;
    }

    @Override
    protected boolean checkAlive() {
        // Liveness is never probed, so this channel always reports itself alive.
        return true;
    }

    /**
     * Example: rawId 0x0F with a user id of 0xF0 gives 0xFF for a relay peer; any address type
     * other than 0 or 4 yields null.
     */
    public UniId getId() {
        if(addr.getAddrType() == 0) {   // direct IP address
            return new UniId(rawId);
        }
        else if(addr.getAddrType() == 4) {   // relay address
            long id = CoreData.getInstance().userPhone.getId().getLong();
            long id2 = id ^ rawId;
            
            return new UniId(id2);
        }
        return null;
    }
    

    /**
     * Returns the current value and then increments it, so the first call yields 0.
     */
    public short nextCounter() {
        return counter++;
    }

    
    /**
     * Background reader posted by read() when the timeout is negative. It waits up to 10 hours on
     * recvQueue and, unlike the blocking path, hands on the datagram's raw bytes without
     * EncryptedPacket parsing and without posting to the dispatcher.
     */
    private static class RecvTask implements Runnable {
        private Packet data;
        private ResultCallback listener;
        private UdpConnection owner;

        public RecvTask(Packet d, ResultCallback r, UdpConnection conn) 
        {data = d;listener = r; owner = conn;}
        @Override
        public void run() {
            Log.i(TAG, "RecvTask run called");
            DatagramPacket dp = null;
            try {
                dp = (DatagramPacket) owner.recvQueue.poll(10, TimeUnit.HOURS);
            } catch (InterruptedException e) {
                Log.e(TAG, "poll wait interrupted!", e);
                listener.onRead(data, 3); // error
                return;
            }
            if(dp == null) {
                Log.w(TAG, "recv timeout");
                listener.onRead(data, 1); // timeout
                return;
            }
            
            // data.buffer is the datagram's whole backing array; only the first data.length bytes
            // are the message.
            data.buffer = dp.getData();
            data.length = dp.getLength();
            
            Log.e(TAG, "recv succeeded");
            
            listener.onRead(data, 0);
        }
    }
}
