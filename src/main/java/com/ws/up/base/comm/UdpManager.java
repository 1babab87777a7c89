/*
 * Keeps UDP links to devices found on the local Wi-Fi LAN and to devices reached through a relay
 * server, holding each kind in its own map keyed by CommAddr. A read thread (run) receives each
 * datagram and routes it: datagrams from the relay address go to handleReceivedPacket, and the
 * rest go through handleScanPacket, which records discovered devices and keys before the packet is
 * handed to the matching UdpConnection. A periodic scan broadcasts probes that alternate between
 * RequestInfo and RequestRole, ages busy local entries, and asks the relay about every id that has
 * a key. Outgoing traffic is queued on a SendRequest thread. restart must stop both threads and
 * rebind the socket before startIoThreads creates new ones.
 */
package com.ws.up.base.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.Pair;

import com.ws.commons.proto.binary.EncryptedPacket;
import com.ws.commons.proto.binary.Proto;
import com.ws.commons.proto.binary.Proto.RequestJoin.KeyInfo;
import com.ws.commons.util.AesKeys;
import com.ws.commons.util.IpUtils;
import com.ws.commons.util.KeyIds;
import com.ws.commons.util.MainThread;
import com.ws.up.base.codec.BasePacket.FramedPacket;
import com.ws.up.base.codec.BasePacket.KeyPacket;
import com.ws.up.base.codec.BasePacket.ListPacket;
import com.ws.up.base.codec.BasePacket.RepInfo;
import com.ws.up.base.codec.BufferProcessor;
import com.ws.up.base.packet.Packet;
import com.ws.utils.ByteUtils;
import com.ws.utils.Logger;
import com.ws.utils.TaskPool;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * Implements CommServer over one DatagramSocket and is itself the Runnable run by the read thread.
 */
public class UdpManager extends CommServer implements Runnable {
    static final String LOG_TAG = UdpManager.class.getSimpleName();

    /**
     * When null, bindSocket opens a socket on any local port instead of binding to a given
     * address.
     */
    private CommAddr localAddr = null;
    private DatagramSocket socket = null;
    /**
     * LAN connections keyed by the sender's port and IP; several writers lock on this map before
     * changing it.
     */
    private HashMap<CommAddr, UdpConnection> localDevices = new HashMap<>();
    /**
     * Relay connections keyed by relay IP, port 5000 and device id, so one relay IP can hold one
     * entry per device.
     */
    private HashMap<CommAddr, UdpConnection> relayDevices = new HashMap<>();
    /**
     * Ids seen without an LLK1 key; an id is removed when it is reported to the callback, and the
     * removal result becomes the needJoin flag.
     */
    private Set<Long> pendingIds = new HashSet<>();
    private Thread readThread = null;
    private SendRequest sendThread = null;
    /**
     * Result of the last bindSocket call.
     */
    private boolean socketReady = false;

    WifiManager wifiManager;
    String ssid;
    /**
     * Registered for connectivity changes in initWifiListeners.
     */
    private BroadcastReceiver wifiReceiver = new WifiStateReceiver(this);
    /**
     * True only while restart is running.
     */
    boolean restarting = false;

    /**
     * Stays null until resolveRelayServer succeeds; run compares each sender against it, and
     * sendQuery and checkConnection do nothing while it is null.
     */
    private InetSocketAddress relayAddress;
    /**
     * Set by bindSocket from the DHCP address and netmask, with port 7681.
     */
    private SocketAddress broadcastAddress;
    /**
     * Scratch list that scanDevices clears and refills on each scan.
     */
    private ArrayList<CommAddr> staleAddrs = new ArrayList<>();
    /**
     * Flipped on each scan so successive broadcasts alternate between the two request types.
     */
    private boolean requestInfoToggle = false;
    /**
     * A single Runnable instance is kept so stopScan can remove the same reference that startScan
     * scheduled.
     */
    private Runnable scanTask = this::scanDevices;
    /**
     * Snapshot of idKeysMap keys taken by sendQuery.
     */
    private ArrayList<Long> queryIds = new ArrayList<>();
    private ByteBuffer packetBuffer = ByteBuffer.allocate(1500);
    /**
     * Receive buffer size for each datagram; DatagramSocket.receive drops any bytes past this
     * length.
     */
    private final int bufferSize = 256;
    /**
     * Loop flag of the read thread; restart clears it and startIoThreads sets it again.
     */
    private boolean running = true;

    /**
     * wifiManager must be set up before restart, because restart and bindSocket read it; the
     * connection check timer starts only after the first socket attempt.
     */
    public UdpManager() {
        initWifiListeners();

        restart();
        startScanTimer();
    }

    /**
     * Returns null when the raw address cannot be turned into an InetAddress.
     */
    public static SocketAddress toSocketAddress(CommAddr.IpAddr addr) {
        InetAddress ia = toInetAddress(addr);
        if (ia == null) {
            return null;
        }

        return new InetSocketAddress(ia, addr.port);
    }

    /**
     * getByAddress accepts 4-byte arrays as IPv4 and 16-byte arrays as IPv6, and throws for any
     * other length; on that failure the trace is printed and null is returned.
     */
    public static InetAddress toInetAddress(CommAddr.IpAddr addr) {
        InetAddress address = null;
        try {
            address = Inet4Address.getByAddress(addr.ip);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return address;
    }

    /**
     * Linear scan that returns the first relay entry whose connection id equals deviceId, or null
     * if there is none.
     */
    private Map.Entry<CommAddr, UdpConnection> findRelayEntry(long deviceId) {
        for (Map.Entry<CommAddr, UdpConnection> entry : relayDevices.entrySet()) {
            if (entry.getValue().getId().getLong() == deviceId) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Runs under the relayDevices lock. The payload starts with a frame length, a service code and
     * a response code; service 23 carries router info for one device, and service 127 carries a
     * count followed by that many device ids.
     */
    private void handleRelayResponse(EncryptedPacket ep) {
        ByteBuffer proto = ep.payload;
        short frameLen = proto.getShort();
        byte service = proto.get();
        byte rspCode = proto.get();

        if (service == 23) {
            byte[] dataBuf = proto.array();
            // Turns the buffer position into an index in the backing array, so BufferProcessor
            // begins just after the four header bytes; the rspCode used below is the byte at that
            // index.
            int offset = proto.arrayOffset() + proto.position();

            BufferProcessor bufProc = new BufferProcessor(dataBuf, offset);
            rspCode = bufProc.readByte((byte) 0);
            if (rspCode == 0) {
                ListPacket list = new ListPacket();
                bufProc.readFrom(list);
                UniId id = new UniId(list.keyB);

                Log.i(LOG_TAG, "Response id router info for: " + id + "/" + relayAddress);

                long deviceId = id.getLong();
                // Only devices that already have an entry in idKeysMap are accepted from the
                // relay.
                if (!CoreData.getInstance().idKeysMap.containsKey(deviceId)) {
                    //no key info for this device
                    Log.w(LOG_TAG, "Device("+String.format("%016X", deviceId)+") online ignored from server because key not exist local!!!");
                    Log.e(LOG_TAG, "#### SOME ONE IS ATTACKING THE RELAY SERVER?");
                    return;
                }

                // Connection id is the phone id XOR the device id; for example, phone 0x0F and
                // device 0xF0 give 0xFF.
                long connID = CoreData.getInstance().userPhone.getId().getLong() ^ deviceId;
                UdpConnection relayDevice;
                InetAddress address = relayAddress.getAddress();
                // Same key formula as in handleForwardedPacket and the service 127 branch, so
                // lookups across these paths hit the same entry.
                CommAddr addr = new CommAddr(address.getAddress(), 5000, deviceId);
                // An empty item list means the device has no router info, so any relay entry for
                // it is dropped.
                if (list.items.size() == 0) {
                    Log.i(LOG_TAG, "Found a device with no router-info: " + id);

                    //the device is still offline
                    if (null != relayDevices.remove(addr)) {
                        Log.i(LOG_TAG, "Removed a offline relay connection: " + id + "/" + addr);
                    }
                } else {
                    //the device is online
                    if (!relayDevices.containsKey(addr)) {
                        relayDevice = new UdpConnection(addr, this, connID);
                        // A device the idManager does not know is not stored, and the rest of the
                        // response is skipped.
                        if(CoreData.getInstance().idManager.getDevice(relayDevice.getId()) == null) {
                            Log.e(LOG_TAG, "Found a device not saved local: " + addr + ", connID:" + connID);
                            return;
                        }

                        relayDevices.put(addr, relayDevice);
                        // A new entry posts AddrNotifierW; an entry that already exists posts
                        // AddrNotifierX instead.
                        listeners.post(new AddrNotifierW(this, addr));
                        Log.i(LOG_TAG, String.format("Id online from server:%016X", deviceId));
                        if (null != callback) {
                            callback.onDeviceStateChanged(new UniId(deviceId), false);
                        }
                    } else {
                        listeners.post(new AddrNotifierX(this, addr));
                        Log.i(LOG_TAG, String.format("Device already online from server:%016X", deviceId));
                    }
                }
            } else {
                Log.w(LOG_TAG, "Get a error router info with rspCode("+rspCode+").");
            }
        } else if (service == 127) {
            // The count is followed by count 8-byte device ids, read one per loop pass.
            short count = proto.getShort();
            Log.i(LOG_TAG, "#### got a query response! count:" + count);
            //relay addresses not reported in this response are removed afterwards
            ArrayList<CommAddr> offlineAddresses = new ArrayList<>();
            // Starts with every current relay address as a removal candidate; ids reported in this
            // response are taken off the list below.
            for(CommAddr addr: relayDevices.keySet()) {
                offlineAddresses.add(addr);
            }
            for (short i = 0; i < count;++i) {
                long deviceId = proto.getLong();

                if (!CoreData.getInstance().idKeysMap.containsKey(deviceId)) {
                    //no key info for this device
                    Log.i(LOG_TAG, String.format("Device(%016X) online ignored from server because key not exist local!!!", deviceId));
                    Log.e(LOG_TAG, "#### SOME ONE IS ATTACKING THE RELAY SERVER?");
                    continue;
                }

                long connID = CoreData.getInstance().userPhone.getId().getLong() ^ deviceId;
                UdpConnection relayDevice;
                InetAddress address = relayAddress.getAddress();
                CommAddr addr = new CommAddr(address.getAddress(), 5000, deviceId);
                if (!relayDevices.containsKey(addr)) {
                    relayDevice = new UdpConnection(addr, this, connID);
                    if(CoreData.getInstance().idManager.getDevice(relayDevice.getId()) == null) {
                        Log.e(LOG_TAG, "Found a device not saved local: " + addr + ", connID:" + connID);
                        continue;
                    }

                    relayDevices.put(addr, relayDevice);
                    listeners.post(new AddrNotifierY(this, addr));
                    Log.i(LOG_TAG, String.format("id online from server:%016X", deviceId));
                    if (null != callback) {
                        callback.onDeviceStateChanged(new UniId(deviceId), false);
                    }
                } else {
                    listeners.post(new AddrNotifierZ(this, addr));
                    Log.i(LOG_TAG, String.format("Device online ignored from server:%016X", deviceId));
                }
                // Reached only for ids that pass both checks; an id skipped by continue leaves any
                // relay entry it already had on the removal list.
                offlineAddresses.remove(addr);
            }
            for(CommAddr address: offlineAddresses) {
                relayDevices.remove(address);
                Log.i(LOG_TAG, "removed a offline relay connection");
            }
        }
    }

    /**
     * Forwarded packets are matched by sender id under the relay IP and port 5000; an unknown
     * sender is only logged and the packet is dropped.
     */
    private void handleForwardedPacket(EncryptedPacket ep, DatagramPacket dp) {
        InetAddress address = relayAddress.getAddress();
        CommAddr addr = new CommAddr(address.getAddress(), 5000, ep.senderId);
        if (!relayDevices.containsKey(addr)) {
            Log.e(LOG_TAG, "@@@@FORWARDED PACKET FROM UNKNOWN ID!");
        } else {
            UdpConnection dc = relayDevices.get(addr);
            dc.onPacket(dp);
            // The datagram is stored on the connection after onPacket has handled it.
            dc.packet = dp;
        }
    }

    /**
     * setupKeyEntry runs first so the idKeysMap lookup returns a KeyInfo, even if an empty one,
     * rather than null. The RequestJoin is serialized into a Packet addressed to the connection,
     * and its length is set to the number of bytes written. The packet is then passed to
     * onReceive, which writes it through the same connection.
     */
    private void sendRequestJoin(UdpConnection connection) {
        setupKeyEntry(connection.getId().getLong());
        KeyInfo keysInfo = (KeyInfo) CoreData.getInstance().idKeysMap.get(connection.getId().getLong());
        Proto.RequestJoin requestJoin = new Proto.RequestJoin(keysInfo);
        Packet packet = new Packet(connection.getAddress());
        // This local buffer wraps the packet's own array and hides the field of the same name.
        ByteBuffer packetBuffer = ByteBuffer.wrap(packet.buffer);
        requestJoin.writeTo(packetBuffer);
        packet.length = packetBuffer.position();
        packet.valid = false;
        onReceive(packet, new CommChannel.ResultCallback());
    }

    /**
     * Handles a packet received from the relay server. A packet with a non-zero inner key ID was
     * forwarded from a device, one with inner key ID 0 was originated by the relay server itself.
     *
     * @param dp packet received from network
     */
    private void handleReceivedPacket(DatagramPacket dp) {
        // Only datagrams starting with 0x55 0xAA are parsed; the first getLength bytes are copied
        // into a new buffer of exactly that size, because the datagram's array is always
        // bufferSize long.
        byte[] buf = dp.getData();

        if (buf[0] == 0x55 && buf[1] == (byte) 0xAA) {
            //good header
            ByteBuffer bb = ByteBuffer.allocate(dp.getLength());
            bb.put(buf, 0, dp.getLength());
            EncryptedPacket ep = EncryptedPacket.parse(bb);
            if (ep.innerKeyId != 0) {
                Log.i(LOG_TAG, "#### relay : incoming packet was forwarded!");
                handleForwardedPacket(ep, dp);
            } else {
                Log.i(LOG_TAG, "#### relay : incoming packet was originated from relay server!");
                // Locks relayDevices, the same lock sendQuery holds while it prunes the map, so
                // the two updates do not interleave.
                synchronized (relayDevices) {
                    handleRelayResponse(ep);
                }
            }
        } else {
            Logger.log(LOG_TAG, "header error");
        }
    }

    /**
     * Sets the busy flag on every local connection. Busy entries are aged by scanDevices, and
     * their counter is reset when they answer a scan.
     */
    private void setDevicesOnline(boolean busy) {
        for (UdpConnection dc : localDevices.values()) {
            if (busy) {
                dc.busy = true;
            } else {
                dc.busy = false;
            }
        }
    }

    /**
     * BufferProcessor writes into buf's backing array from the current position; the position is
     * then moved to the write end, and that position is returned. For example, a 20-byte message
     * at position 10 returns 30.
     */
    static int writeMessage(FramedPacket message, ByteBuffer buf) {
        BufferProcessor bproc = new BufferProcessor(buf.array(), buf.position());
        bproc.writeTo(message);
        ((Buffer) buf).position(bproc.getWritePos());

        return buf.position();
    }

    @Override
    public void disconnect(CommAddr addr) {

    }

    @Override
    public void disconnectByState(int state) {

    }

    @Override
    public boolean onReceive(final Packet packet, CommChannel.ResultCallback options) {
        UdpConnection dc = null;
        if (packet.address.getAddrType() == 0) {
            dc = localDevices.get(packet.address);
        }else if (packet.address.getAddrType() == 4) {
            dc = relayDevices.get(packet.address);
        }
        if (dc != null)
            return dc.write(packet, options, 3000L);

        return false;
    }

    @Override
    public boolean onSend(Packet packet, CommChannel.ResultCallback options) {
        UdpConnection dc = null;
        if (packet.address.getAddrType() == 0) {
            dc = localDevices.get(packet.address);
        }else if (packet.address.getAddrType() == 4) {
            dc = relayDevices.get(packet.address);
        }
        if (dc != null)
            return dc.read(packet, options, 3000L);

        return false;
    }


    @Override
    public CommChannel getConnectionInfo(CommAddr commAddr) {
        UdpConnection deviceConnection;
        if (commAddr.getAddrType() == 0) {
            deviceConnection = localDevices.get(commAddr);
        } else {
            deviceConnection = relayDevices.get(commAddr);
        }
        return deviceConnection;
    }

    @Override
    public Map<Integer, List<CommChannel>> mapByState(int state) {
        Map<Integer, List<CommChannel>> map = new HashMap<>();
        map.put(state, listByState(state));
        return map;
    }

    @Override
    public List<CommChannel> listByState(int state) {
        List<CommChannel> list = new ArrayList<>();
        synchronized (this.localDevices) {
            for (CommChannel dc : localDevices.values()) {
                if (dc.state == state) {
                    list.add(dc);
                }
            }
            for (CommChannel dc : relayDevices.values()) {
                if (dc.state == state) {
                    list.add(dc);
                }
            }
        }

        return list;
    }

    @Override
    public void startScan(int timeout) {
        setDevicesOnline(true);
        TaskPool.getQueue().schedule(scanTask, 1000L, 0L);
        TaskPool.getQueue().postDelayed(this::stopScan, timeout);
    }

    @Override
    public void stopScan() {
        setDevicesOnline(false);
        TaskPool.getQueue().remove(scanTask);
    }

    @Override
    public void handlePacket(final Packet packet) {
        CommChannel dc = null;
        if (packet.address.getAddrType() == 0) {
            dc = localDevices.get(packet.address);
        }else if (packet.address.getAddrType() == 4) {
            dc = relayDevices.get(packet.address);
        }
        if (dc != null) {
            dc.write(packet, null, -1L);
        }
    }

    @Override
    public void save(Map map) {

    }

    @Override
    public Object restore(Map map) {
        return this;
    }

    /**
     * Builds a 16-byte block that holds only the first 6 bytes of the written id, with all other
     * bytes zero, and encrypts it with a key and IV built from a loop. The check rebuilds the id
     * from those 6 bytes plus the first 2 ciphertext bytes and passes only if the result equals
     * deviceId, so bytes 6 and 7 of a valid id must equal that ciphertext. A null cipher or any
     * crypto exception also fails the check.
     */
    private boolean verifyDeviceId(long deviceId) {
        byte[] orig = new byte[16];
        BufferProcessor bp = new BufferProcessor(orig, 0);
        bp.writeLong(deviceId);
        // Zeroes bytes 6 to 15, which removes the last two bytes of the id that writeLong placed
        // there.
        for(int i = 6; i < 16; ++i) {
            orig[i] = 0;
        }
        byte[] encrypted = new byte[16];
        AesKeys.Key cmdKey = new AesKeys.Key();
        cmdKey.iv = new byte[16];
        cmdKey.key = new byte[16];
        // IV bytes run 0 to 15 in order; key bytes are the same values in reverse, so key[0] is 15
        // and key[15] is 0.
        for(byte i = 0; i < 16; ++i) {
            cmdKey.iv[i] = i;
            cmdKey.key[15-i] = i;
        }
        cmdKey.status = AesKeys.Key.Status.VALID;
        Log.i(LOG_TAG, "pack: command key:"+cmdKey);
        Cipher cipher = AesKeys.createCipher(cmdKey, 0, 1);
        boolean valid = true;
        if(cipher != null) {
            try {
                cipher.doFinal(orig, 0, orig.length, encrypted, 0);
                byte[] newDevIdBuf = new byte[8];
                for(int i = 0; i < 6; ++i) {
                    newDevIdBuf[i] = orig[i];
                }
                for(int i = 0; i < 2; ++i) {
                    newDevIdBuf[i+6] = encrypted[i];
                }
                long newDevId = new BufferProcessor(newDevIdBuf, 0).readLong(0L);
                Log.d(LOG_TAG, String.format(Locale.getDefault(), "Calc deviceID from %016X to %016X",deviceId, newDevId));
                if(deviceId != newDevId) {
                    valid = false;
                }
            } catch (ShortBufferException | IllegalBlockSizeException | BadPaddingException e) {
                e.printStackTrace();
                valid = false;
            }
        } else {
            valid = false;
        }
        if(!valid) {
            Log.w(LOG_TAG, "Found a invalid device with id: " +String.format(Locale.getDefault(), "%016X", deviceId));
        }
        return valid;
    }

    /**
     * search the packet for newly searched device data, as wifi devices will respond us request info.
     * @param dp
     * @return  true if the packet need further dispatched to its device, false otherwise
     */
    private boolean handleScanPacket(DatagramPacket dp) {
        boolean readInnerPacket = false;

        // Datagrams under 10 bytes are rejected before the header is read.
        if(dp.getLength() < 10) {
            Logger.log(LOG_TAG, "Udp packet's length too short: " + dp.getLength());
        } else {
            byte[] buf = dp.getData();

            if (buf[0] != 0x55 || buf[1] != (byte) 0xAA) {
                Logger.log(LOG_TAG, String.format(Locale.getDefault(), "Udp packet's header cannot be: 0x%02X%02X", buf[0], buf[1]));
            } else {
                ByteBuffer bb = ByteBuffer.allocate(dp.getLength());
                bb.put(buf, 0, dp.getLength());
                EncryptedPacket ep = EncryptedPacket.parse(bb);

                // Encrypted packets are not examined here and go straight on to the connection.
                if (ep.encrypted) {
                    readInnerPacket = true;
                } else {
                    ByteBuffer proto = ep.payload;
                    if (proto == null) {
                        Logger.log(LOG_TAG, "ProtoUdpPackage's command ByteBuffer is null: " + ep);
                    } else {
                        short frameLen = proto.getShort();
                        byte service = proto.get();
                        byte len = proto.get();
                        Log.i(LOG_TAG, "Parsing cmd code:" + service + ", len:" + len);
                        // Service 1 answers a scan. Busy entries at the sender's address get their
                        // sequence reset to 0, which keeps scanDevices from counting them as
                        // stale.
                        if (service == 1) {
                            Log.i(LOG_TAG, "scanned a wifi device, address:" + dp.getSocketAddress());
                            CommAddr addr = new CommAddr(dp.getPort(), dp.getAddress().getAddress());
                            for (Map.Entry<CommAddr, UdpConnection> entry : localDevices.entrySet()) {
                                if (entry.getValue().busy && entry.getKey().equals(addr)) {
                                    entry.getValue().sequence.set(0);
                                }
                            }
                            // 23 is the fixed part read below: role 1, type 1, crc 2, id 8,
                            // timestamp 8, remains 2 and keyCount 1 byte.
                            if (proto.remaining() < 23) {
                                //very short packages, maybe not even with a key
                                Log.e(LOG_TAG, "Command length too short: " + proto.remaining());
                                return false;
                            }
                            byte role = proto.get();
                            byte type = proto.get();
                            short crc = proto.getShort();
                            long zgbDeviceID = proto.getLong();
                            Log.i(LOG_TAG, "Scanned a device, id:" + String.format("%08X", zgbDeviceID));
                            if(!verifyDeviceId(zgbDeviceID)) {
                                return false;
                            }
                            long timestamp = proto.getLong();
                            short remains = proto.getShort();
                            byte keyCount = proto.get();
                            Log.i(LOG_TAG, "Parsing LLK/GLK/UAK, key count:" + keyCount + ", remains buffer:" + proto.remaining() + ", from sa:" + dp.getSocketAddress());
                            // The key block read below is four ints, one byte and a 16-byte key
                            // id, 33 bytes in all, so remaining must be over 32.
                            boolean hasKey = keyCount != 0 && proto.remaining() > 32;
                            // Only a device already in localDevices is handled here, and it
                            // returns false whether or not a key is present. An unknown device
                            // falls through and returns true.
                            if (localDevices.containsKey(addr)) {
                                UdpConnection dc = localDevices.get(addr);
                                if (dc != null) {
                                    if (hasKey) {
                                        int tab1Ver = proto.getInt();
                                        int tab1Len = proto.getInt();
                                        int tab2Ver = proto.getInt();
                                        int tab2Len = proto.getInt();
                                        byte primary = proto.get();

                                        byte keyId[] = new byte[16];
                                        proto.get(keyId);
                                        KeyInfo keyInfo = new KeyInfo();
                                        keyInfo.writeLlkKey(keyId);
                                        Log.i(LOG_TAG, "Parsed a new key:" + keyInfo);
                                        // The key is stored under the packet's sender id, which
                                        // can differ from zgbDeviceID read above.
                                        CoreData.getInstance().idKeysMap.put(ep.senderId, keyInfo);
                                    }
                                    // A device that reports no keys is sent a RequestJoin through
                                    // its connection.
                                    if (keyCount == 0) {
                                        sendRequestJoin(dc);
                                        return false;
                                    }
                                }
                                return false;
                            }
                        } else if (service == 11) {
                            // Service 11 is only logged; the packet then falls through to the
                            // return of true.
                            byte rspCode = proto.get();
                            Log.i(LOG_TAG, "#### REQUEST JOIN RSP CODE:" + rspCode);
                        } else if (service == 3) {
                            UdpConnection dc;
                            byte rspCode = proto.get();
                            if (rspCode != 0) {
                                Log.e(LOG_TAG, "#### REQUEST INFO RSP CODE:" + rspCode);
                                return false;
                            }

                            RepInfo repInfo = new RepInfo();
                            BufferProcessor bufProc = new BufferProcessor(proto.array(), proto.position());
                            bufProc.readFrom(repInfo);
                            // The low 16 bits of versionA become the connection index and the
                            // logged type.
                            int type = 0xFFFF & repInfo.versionA;

                            CommAddr addr = new CommAddr(dp.getPort(), dp.getAddress().getAddress());
                            dc = localDevices.get(addr);
                            // A connection already known at this address only has its device info
                            // refreshed and its address recorded in lanAddrs.
                            if (dc != null) {
                                //the device existed in cache
                                UniId id = dc.getId();
                                Log.i(LOG_TAG, "Found a device existed: { id: " + id + ", type: " + type + ", addr:" + addr + ", dev: " + CoreData.getInstance().idManager.getDevice(id) + "}");
                                BaseDevice uup = CoreData.getInstance().idManager.getDevice(id);
                                if (null != uup) {
                                    uup.updateDeviceInfo(repInfo);
                                }
                                CoreData.getInstance().idManager.lanAddrs.add(addr);
                                return false;
                            }

                            // A new connection takes its id from the packet's sender id and is
                            // stored only if that id passes verifyDeviceId.
                            dc = new UdpConnection(addr, this, ep.senderId);
                            dc.setIndex(type);
                            UniId id = dc.getId();
                            if(!verifyDeviceId(id.getLong())) {
                                return false;
                            }
                            // A device without an LLK1 key is marked pending, so the callback
                            // below reports it with needJoin true.
                            if (null == AesKeys.getKey(ep.senderId, KeyIds.toKeyId("LLK1"))) {
                                Log.i(LOG_TAG, String.format(Locale.getDefault(), "Found a device has no LLK1, device is first found: %016X", ep.senderId));
                                pendingIds.add(ep.senderId);
                            }
                            synchronized (localDevices) {
                                localDevices.put(addr, dc);
                            }
                            listeners.post(new AddrNotifierX(this, addr));

                            Log.i(LOG_TAG, "Found a device: { id: " + id + ", type: " + type + ", addr:" + addr + "}");

                            CoreData.getInstance().idManager.lanAddrs.add(addr);

                            //drop relay connections of this device that the local one supersedes
                            Map.Entry<CommAddr, UdpConnection> relayEntry = null;
                            // findRelayEntry returns the first match on each pass, so relay
                            // entries for this id are removed one by one while the local mode is
                            // lower; the loop stops at the first entry that is not removed, or
                            // when none remain.
                            do {
                                relayEntry = findRelayEntry(ep.senderId);
                                if (relayEntry != null) {
                                    if (dc.mode < relayEntry.getValue().mode) {
                                        relayDevices.remove(relayEntry.getKey());
                                    } else {
                                        break;
                                    }
                                }
                            } while (relayEntry != null);

                            if (null != callback) {
                                // set.remove returns true only if the id was pending, and removing
                                // it means the join flag is reported only once.
                                boolean needJoin = pendingIds.remove(dc.getId().getLong());
                                callback.onDeviceStateChanged(dc.getId(), needJoin);
                            }
                        }

                        readInnerPacket = true;
                    }
                }
            }
        }

        return readInnerPacket;
    }

    /**
     * Allocates a new buffer for every datagram, because the DatagramPacket is kept on the
     * connection afterwards. When restart closes the socket, receive throws, the loop continues,
     * and it then exits because running is false.
     */
    @Override
    public void run() {
        while (running) {
            byte[] data = new byte[bufferSize];
            DatagramPacket dp = new DatagramPacket(data, data.length);

            try {
                Log.d(LOG_TAG, "####try to get a packet!");
                if(socket == null) {
                    Log.e(LOG_TAG, "####read udp socket null!");
                    return;
                }
                socket.receive(dp);
            } catch (IOException e) {
                Logger.log(LOG_TAG, "####read socket" + e.getLocalizedMessage());
                continue;
            }
            Logger.log(LOG_TAG, "####got a packet size:" + dp.getLength());
            InetSocketAddress isa = (InetSocketAddress) dp.getSocketAddress();
            Log.d(LOG_TAG, "UdpManager read raw data(" + isa + "): " + ByteUtils.toHex(dp.getData(), dp.getLength()));

            // The relay is matched by both IP and port; any other sender is treated as a LAN
            // device.
            if (isa.equals(relayAddress)) {
                handleReceivedPacket(dp);
            } else {
                // The lookup compares IPs only, ignoring the port, and runs before
                // handleScanPacket, so a device first added by this same packet is not found here
                // and this packet is not delivered to it.
                UdpConnection dc = (UdpConnection) findDeviceByAddress(isa.getAddress().getAddress());
                boolean needParsePacket = handleScanPacket(dp);
                if (needParsePacket) {
                    if (null != dc) {
                        dc.onPacket(dp);
                        dc.packet = dp;
                    }
                }
            }
        }
    }

    /**
     * Adds an empty KeyInfo when the device has none; an existing entry is left as it is.
     */
    private void setupKeyEntry(long deviceID) {
        KeyInfo keyInfo = (KeyInfo) CoreData.getInstance().idKeysMap.get(deviceID);
        if (keyInfo == null) {
            keyInfo = new KeyInfo();
            CoreData.getInstance().idKeysMap.put(deviceID, keyInfo);
        }
    }

    private void startScanTimer() {
        Runnable checkTask = this::checkConnection;
        // checkConnection runs on the TaskPool queue with arguments 30000 and 5000 ms.
        TaskPool.getQueue().schedule(checkTask, 30000L, 5000L);
    }

    /**
     * The I/O threads start only when binding succeeds; on failure, readThread and sendThread keep
     * their old stopped instances.
     */
    private void reopenSocket() {
        socketReady = bindSocket();
        if (socketReady) {
            Logger.log(LOG_TAG, "####socket initialization succeed!");

            startIoThreads();
        } else {
            Logger.log(LOG_TAG, "####socket initialization failed!!");
        }
    }

    /**
     * Single consumer thread that sends queued datagrams in FIFO order and runs each optional
     * callback after its send attempt.
     */
    public static class SendRequest extends Thread {
        private LinkedList<Pair<DatagramPacket, SendCallback>> sendQueue = new LinkedList<>();
        DatagramSocket socket;
        private long lastSendTime = 0;
        public boolean stopped = false;

        public interface SendCallback {
            public void onSent();
        }

        public SendRequest(DatagramSocket socket) {
            this.socket = socket;
        }

        /**
         * Notifies only when the queue was empty, because the consumer waits only when it finds
         * the queue empty.
         */
        public void enqueue(DatagramPacket dp, SendCallback callback) {
            synchronized (sendQueue) {
                boolean needNotify = sendQueue.isEmpty();
                sendQueue.addLast(new Pair<>(dp, callback));
                if (needNotify) {
                    sendQueue.notify();
                }
            }
        }

        @Override
        public void run() {
            // Checks the queue again after waking, since restart's interrupt also ends the wait;
            // stopped is then checked by the loop condition.
            while(!stopped) {
                Pair<DatagramPacket, SendCallback> task = null;
                synchronized (sendQueue) {
                    if (sendQueue.isEmpty()) {
                        try {
                            sendQueue.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (!sendQueue.isEmpty()) {
                        task = sendQueue.removeFirst();
                    } else {
                        continue;
                    }
                }

                try {
                    socket.send(task.first);
                    // A UdpSendTask for this task is posted 10 ms after a successful send.
                    TaskPool.getQueue().postDelayed(new UdpSendTask(this, task), 10L);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                long ct = System.currentTimeMillis();
                Log.d(LOG_TAG, "Send packet interval:" + (ct - lastSendTime));
                Log.d(LOG_TAG, "Send packet("+task.first.getAddress()+"):" + ByteUtils.toHex(task.first.getData()));
                lastSendTime = ct;
                // onSent runs even when send threw, because the exception is caught above.
                if (task.second != null) {
                    task.second.onSent();
                }
            }
        }
    }

    /**
     * Registers for connectivity broadcasts and asks the main thread to fetch the WifiManager; the
     * starting SSID is then read from it.
     */
    private void initWifiListeners() {
        IntentFilter wifiIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        CoreData.application.registerReceiver(wifiReceiver, wifiIntentFilter);
        MainThread.runOnMainThread(this::initWifiManager);
        if (wifiManager != null) {
            Log.i(LOG_TAG, "got wifi manager!");
        } else {
            Log.e(LOG_TAG, "wifi manager is null!");
        }

        ssid = wifiManager.getConnectionInfo().getSSID();
        Log.i(LOG_TAG, "$$$$START_SSID:" + ssid);
    }

    /**
     * running is set before the read thread starts so its loop is entered; the send thread
     * receives the socket that was just bound and runs at priority 10, Thread.MAX_PRIORITY.
     */
    private void startIoThreads() {
        readThread = new Thread(this);
        running = true;
        readThread.start(); //udp read thread
        Logger.log(LOG_TAG, "####after read thread started!");
        sendThread = new SendRequest(socket);
        sendThread.setPriority(10);
        sendThread.start();
        Logger.log(LOG_TAG, "####send packet thread started!");
    }

    /**
     * open a socket bound to local LAN address
     */
    private boolean bindSocket() {
        boolean success = true;
        if (localAddr == null || localAddr.getAddr() instanceof CommAddr.IpAddr) {
            if (localAddr != null) {
                SocketAddress sa = toSocketAddress((CommAddr.IpAddr) localAddr.getAddr());
                try {
                    this.socket = new DatagramSocket(sa);
                    Logger.log(LOG_TAG, "local socket bound to:" + sa);
                } catch (SocketException e) {
                    e.printStackTrace();
                    success = false;
                }
            } else {
                //local address not specified.
                try {
                    this.socket = new DatagramSocket();
                } catch (SocketException e) {
                    e.printStackTrace();
                    success = false;
                }
            }

            if (success) {
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                int bc = (dhcpInfo.ipAddress | (~dhcpInfo.netmask));
                InetAddress baddr = null;
                try {
                    baddr = Inet4Address.getByAddress(IpUtils.toBytes(bc));
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                broadcastAddress = new InetSocketAddress(baddr, 7681);
                Log.i(LOG_TAG, "lan broadcast address:" + broadcastAddress);
                // Resolution is posted to TaskPool, so the caller does not wait on the DNS lookup.
                if (relayAddress == null) {
                    //if last resolve failed, we have second chance
                    TaskPool.getQueue().post(this::resolveRelayServer);
                }

            }

            return success;
        } else {
            Logger.log(LOG_TAG, "local address is not an ip address!");
            return false;
        }
    }

    /**
     * For each id in idKeysMap it sends the relay one framed request, version 3 with tag 22;
     * replies come back as service 23 in handleRelayResponse. The send thread must already have
     * been started by startIoThreads.
     */
    private void sendQuery() {
        //status 3: all working
        boolean working = CoreData.getInstance().getStatus() == 3;
        if (!working) {
            Log.v(LOG_TAG, "For battery saving purpose, not refresh remote devices info.");
            return;
        }

        Log.i(LOG_TAG, "#### SNED QUERY TO:" + relayAddress);
        if (relayAddress == null) {
            return;
        }
        Set<Long> keysIdSet = CoreData.getInstance().idKeysMap.keySet();
        if (keysIdSet.isEmpty()) {
            return;
        }

        queryIds.clear();
        for (Long id : keysIdSet) {
            queryIds.add(id);
        }

        //remove relay devices whose keys are no longer known
        synchronized (relayDevices) {
            // Iterates over a copy of the key set so entries can be removed from relayDevices
            // during the loop.
            for (CommAddr addr : new LinkedList<>(relayDevices.keySet())) {
                if (!queryIds.contains(relayDevices.get(addr).getId().getLong())) {
                    relayDevices.remove(addr);
                }
            }
        }

        for (Long id : queryIds) {
            KeyPacket requestList = new KeyPacket();
            requestList.setVersion(3);
            requestList.checksum = 0;
            requestList.keyB = new UniId(id).getBytes();

            FramedPacket message = new FramedPacket();
            message.tag = 22;
            message.body = requestList;

            // pack calls writeMessage to put the framed request into its buffer.
            ByteBuffer encryptedBuf = EncryptedPacket.pack(buffer -> writeMessage(message, buffer), true, 0L, true);
            ((Buffer) encryptedBuf).flip(); //set pos to 0, limit to len
            byte[] rawPacketBuf = new byte[encryptedBuf.remaining()];
            encryptedBuf.get(rawPacketBuf);

            DatagramPacket dp = new DatagramPacket(rawPacketBuf, 0, rawPacketBuf.length);
            //send to relay server
            dp.setSocketAddress(relayAddress);

            sendThread.enqueue(dp, null);
            Log.i(LOG_TAG, "Request id router info for: " + new UniId(id) + "/" + relayAddress);
        }
    }

    /**
     * Sends the probe directly on the socket to the broadcast address rather than through the send
     * queue, then ages entries and queries the relay.
     */
    final void scanDevices() {
        //status 3: all working
        boolean working = CoreData.getInstance().getStatus() == 3;
        if (!working) {
            Log.v(LOG_TAG, "For battery saving purpose, not scan wifi in background.");
            return;
        }

        Proto request;
        if(requestInfoToggle) {
            request = new Proto.RequestInfo();
            Log.i(LOG_TAG, "#### send request info!");
        } else {
            request = new Proto.RequestRole();
            Log.i(LOG_TAG, "#### send request role!");
        }
        requestInfoToggle = !requestInfoToggle;
        ByteBuffer buf = EncryptedPacket.packWithoutKey(request, true);
        ((Buffer) buf).flip();
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        Log.d(LOG_TAG, "Scan udp device with("+broadcastAddress+"): " + ByteUtils.toHex(bytes));
        DatagramPacket dpr = null;
        try {
            dpr = new DatagramPacket(bytes, 0, bytes.length, broadcastAddress);
            socket.send(dpr);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //clean stale addresses
        staleAddrs.clear();
        synchronized (localDevices) {
            for (Map.Entry<CommAddr, UdpConnection> entry : localDevices.entrySet()) {
                if (entry.getValue().busy) {
                    // Each scan raises the counter of every busy entry, and a service 1 reply
                    // resets it to 0; an entry at 8 reaches 9 on the next scan and is dropped.
                    int seq = entry.getValue().sequence.incrementAndGet();
                    if (seq > 8) {
                        staleAddrs.add(entry.getKey());
                    }
                }
            }
        }

        // Entries are removed after the iteration ends, because removing them while iterating the
        // entry set would throw ConcurrentModificationException.
        for (CommAddr addr : staleAddrs) {
            synchronized (localDevices) {
                localDevices.remove(addr);
            }
        }

        sendQuery();
    }

    /**
     * On lookup failure relayAddress keeps its previous value, which is null before the first
     * success.
     */
    final void resolveRelayServer() {
        InetAddress address = null;
        try {
            address = Inet4Address.getByName("relay.example");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        if (null != address) {
            relayAddress = new InetSocketAddress(address, 5000);
        }
        Log.i(LOG_TAG, "#### relay server address:" + relayAddress);
    }

    final void initWifiManager() {
        wifiManager = (WifiManager) CoreData.application.getSystemService(Context.WIFI_SERVICE);
    }

    final void checkConnection() {
        // Nothing is sent until a socket is open and the relay has been resolved.
        if(socket == null || socket.isClosed() || relayAddress == null) {
            return;
        }
        Log.i(LOG_TAG, "#### CHECK CONNECTION");
        sendQuery();
    }

    /**
     * Matches by IP string only, so when several ports share one IP, whichever entry the HashMap
     * yields first is returned.
     */
    public CommChannel findDeviceByAddress(byte[] addressBuf) {
        String address = IpUtils.toIpString(addressBuf);
        for (CommAddr commAddr : localDevices.keySet()) {
            String cmpAddr = IpUtils.toIpString(((CommAddr.IpAddr)commAddr.getAddr()).ip);
            if (cmpAddr.equals(address)) {
                return localDevices.get(commAddr);
            }
        }

        return null;
    }

    /**
     * The socket is closed first so a blocked receive throws and the read thread can see running
     * as false. The send thread is interrupted to leave its wait, and both threads are joined
     * before reopenSocket creates new ones. When called from the constructor, both threads are
     * still null and are skipped.
     */
    public void restart() {
        restarting = true;

        if (!wifiManager.isWifiEnabled()) {
            Log.i(LOG_TAG, "###initing udp manager, wifi is down!");
        }

        if (socket != null && socket.isBound()) {
            socket.close();
            socket = null;
        }
        if (readThread != null) {
            running = false;
            readThread.interrupt();
            try {
                readThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (sendThread != null) {
            sendThread.stopped = true;
            sendThread.interrupt();
            try {
                sendThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        reopenSocket();

        restarting = false;
    }

    /**
     * Opens a connection to a peer that discovery does not find, such as the game server.
     */
    public UdpConnection open(CommAddr addr) {
        UdpConnection dc = new UdpConnection(addr, this, 0L);
        synchronized (localDevices) {
            localDevices.put(addr, dc);
        }
        return dc;
    }

    /**
     * Goes through the send queue, so sendThread must already exist.
     */
    public void sendPacket(DatagramPacket dp, SendRequest.SendCallback callback) {
        sendThread.enqueue(dp, callback);
    }
}
