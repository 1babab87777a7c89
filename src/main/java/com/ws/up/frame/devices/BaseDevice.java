/*
 * Represents one remote device: its identity, persisted configuration, addresses and routers, lock
 * state and sync progress, and it frames and sends protocol sessions to it. asyncSession builds a
 * framed request header, wraps it in an outer frame chosen by the address type, writes both into a
 * Packet and hands it to startSession, which schedules a SendRetryTask on the shared task queue.
 * checkHeader and handleStatusChange decode a reply and update the id state machine and lock
 * controller from its status code. Six SyncStamps gate how often each sync step may run. The send
 * sequence counter and the cached user phone are static, so all devices share them.
 */
package com.ws.up.frame.devices;

import android.util.Base64;
import android.util.Log;

import com.ws.commons.util.AesKeys;
import com.ws.commons.util.KeyIds;
import com.ws.sdk.api.IDeviceManager;
import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;
import com.ws.up.base.codec.Codec;
import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommChannel;
import com.ws.up.base.packet.Packet;
import com.ws.up.base.packet.PacketHandler;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.utils.ByteUtils;
import com.ws.utils.CallbackDispatcher;
import com.ws.utils.DayOfWeekHelper;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.PeerDecoder;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseDevice implements ISaveRestore {
    /**
     * Persisted device settings. deviceModel, connType, statusFlag, extraFlag, mode and
     * defaultName are not written by save, so they are not part of the saved map.
     */
    public static class DeviceConfig implements ISaveRestore {
        public int protocolVersion = 0;// 设备通信协议版本
        public String name = ""; // 设备名称
        public int deviceType;
        public int firmwareVer = 0;
        public int configCounter = 0;
        public int manuCode = 0;
        public int productCode = 0;
        /**
         * Double-brace initialisation creates an anonymous ArrayList subclass holding the default
         * slot names "1", "2" and "3"; restore may replace it with whatever List the map holds.
         */
        public List slotNames = new ArrayList() {{
            add("1");
            add("2");
            add("3");
        }};
        public int shortId = 0;
        public byte[] ssid = {};
        public byte[] psw = {};
        public int deviceModel = 0;
        public int connType = 0;
        public int statusFlag = 0;
        public int extraFlag = 0;
        public int mode = 0;
        public String defaultName = "";

        @Override
        public void save(Map cfg) {
            ISRUtil.saveInteger(protocolVersion, "protVer", cfg);
            ISRUtil.saveObject(name, "name", cfg);
            ISRUtil.saveInteger(deviceType, "deviceType", cfg);
            ISRUtil.saveInteger(firmwareVer, "firmwareVer", cfg);
            ISRUtil.saveInteger(configCounter, "configCounter", cfg);
            ISRUtil.saveInteger(manuCode, "manuCode", cfg);
            ISRUtil.saveInteger(productCode, "productCode", cfg);
            ISRUtil.saveInteger(shortId, "shortID", cfg);
            // Stored with Map.put directly, so the map holds a reference to this same list rather
            // than a converted value.
            cfg.put("slotNames", slotNames);
            // The byte arrays are stored as Base64 text so they fit in the map; restore decodes
            // them with the same Base64.DEFAULT flags, which must stay matched.
            ISRUtil.saveObject(Base64.encodeToString(ssid, Base64.DEFAULT), "ssid", cfg);
            ISRUtil.saveObject(Base64.encodeToString(psw, Base64.DEFAULT), "psw", cfg);
        }

        @Override
        public Object restore(Map cfg) {
            protocolVersion = ISRUtil.restoreInteger(protocolVersion, "protVer", cfg);
            name = (String) ISRUtil.restoreObject(name, "name", cfg);
            deviceType = ISRUtil.restoreInteger(deviceType, "deviceType", cfg);
            firmwareVer = ISRUtil.restoreInteger(firmwareVer, "firmwareVer", cfg);
            protocolVersion = ISRUtil.restoreInteger(protocolVersion, "protVer", cfg);
            configCounter = ISRUtil.restoreInteger(configCounter, "configCounter", cfg);
            manuCode = ISRUtil.restoreInteger(manuCode, "manuCode", cfg);
            productCode = ISRUtil.restoreInteger(productCode, "productCode", cfg);
            shortId = ISRUtil.restoreInteger(shortId, "shortID", cfg);
            // Only a List value replaces the current slot names; any other type, or a missing key,
            // keeps the list already held.
            Object slotO = cfg.get("slotNames");
            if (slotO != null && slotO instanceof List) {
                this.slotNames = (List) slotO;
            }
            ssid = Base64.decode((String) ISRUtil.restoreObject("", "ssid", cfg), Base64.DEFAULT);
            psw = Base64.decode((String) ISRUtil.restoreObject("", "psw", cfg), Base64.DEFAULT);
            return this;
        }
    }

    /**
     * Starts with type -1 and a null name until restore fills them.
     */
    public static class Tag implements ISaveRestore {
        public int type = -1;
        public  String name = null;

        @Override
        public void save(Map cfg) {
            ISRUtil.saveInteger(type, "type", cfg);
            ISRUtil.saveObject(name, "name", cfg);
        }

        @Override
        public Object restore(Map cfg) {
            type = ISRUtil.restoreInteger(type, "type", cfg);
            name = (String) ISRUtil.restoreObject(name, "name", cfg);
            return this;
        }
    }
    /**
     * The status is saved and restored under the key "stauts"; both sides must keep that exact
     * spelling or previously saved maps stop loading it.
     */
    public static final class DevProfileMachine implements ISaveRestore {
        int status = 0;

        @Override
        public void save(Map cfg) {
            ISRUtil.saveInteger(status, "stauts", cfg);
        }

        @Override
        public Object restore(Map cfg) {
            status = ISRUtil.restoreInteger(status, "stauts", cfg);
            return this;
        }
    }
    /**
     * Per-session retry and notification policy read by the session machinery that startSession
     * schedules.
     */
    public static class SessionConfig {

        public int timeoutMs = 3000;
        public int retryCount = 2;
        public boolean dropOnFail = false;
        public boolean notifyOnFail = true;
        public int lockTimeoutMs = 3000;
        public boolean forceRetry = false;

        /**
         * These presets are shared static instances, so changing a field on one alters it for
         * every caller that passes that preset.
         */
        public static final SessionConfig DEFAULT = new SessionConfig();
        public static final SessionConfig FORCE = new SessionConfig();
        public static final SessionConfig SINGLE = new SessionConfig();
        public static final SessionConfig NO_NOTIFY = new SessionConfig();
        public static final SessionConfig NO_RETRY = new SessionConfig();
        public static final SessionConfig NO_LOCK = new SessionConfig();

        static {
            // Differences from DEFAULT: SINGLE keeps one retry count; NO_RETRY also drops failure
            // notification; NO_NOTIFY only drops notification; NO_LOCK adds -1 for both timeouts;
            // FORCE only sets forceRetry.
            NO_LOCK.retryCount = 1;
            NO_RETRY.retryCount = 1;
            SINGLE.retryCount = 1;
            NO_LOCK.notifyOnFail = false;
            NO_RETRY.notifyOnFail = false;
            NO_NOTIFY.notifyOnFail = false;
            NO_LOCK.lockTimeoutMs = -1;
            NO_LOCK.timeoutMs = -1;
            FORCE.forceRetry = true;
        }
    }

    /**
     * Holds this device's lock state. handleStatusChange in the outer class also writes locked and
     * lockable directly when a reply reports status 8.
     */
    public static class LockController {
        boolean locked = false;
        private boolean lockable = true;

        BaseDevice device;

        public LockController(BaseDevice fc) {
            device = fc;
        }

        /**
         * Sends command 14 with a kind-0 wrapper whose value byte is 1 to lock or 0 to unlock.
         * locked is not changed here; LockCallback receives the outcome, and the boolean from
         * asyncSession is ignored.
         */
        public void sendLockCmd(boolean lock) {
            Log.i(TAG, "Trying to " + (lock ? "Lock " : "Unlock ") + device.describe());

            BasePacket.WrapperPacket.ValueKind idk = new BasePacket.WrapperPacket.ValueKind();
            idk.value = lock ? (byte) 0x01 : (byte) 0x00;
            BasePacket.WrapperPacket hp = new BasePacket.WrapperPacket();
            hp.kind = 0;
            hp.body = idk;
            device.asyncSession(hp, 14, new LockCallback(this, lock), SessionConfig.FORCE);
        }

        public boolean isLocked() {
            return locked;
        }

        public boolean isLockable() {
            return lockable;
        }

        /**
         * Queries the lock state with an empty kind-1 wrapper on command 14. If the session cannot
         * be scheduled, the auth stamp (index 4) is marked failed so its syncing flag is released
         * and a later syncAuthInfos can run again.
         */
        public void syncLock() {
            Log.i(TAG, "Trying sync lock " + device.describe());

            BasePacket.WrapperPacket.EmptyKind emptyKind = new BasePacket.WrapperPacket.EmptyKind();
            BasePacket.WrapperPacket hp = new BasePacket.WrapperPacket();
            hp.kind = 1;
            hp.body = emptyKind;
            if (!device.asyncSession(hp, 14, new GetLockCallback(this), SessionConfig.FORCE)) {
                device.syncStamps[4].markFailed();
            }

            Log.i(TAG, "GetLock( " + (locked ? "locked" : "unlock") + " ) " + device.describe() + " failed(AsyncSess failed)...");
        }

        /**
         * Delegates to syncLock; syncAuthInfos reaches the lock query through this method.
         */
        public void resyncLock() {
            syncLock();
        }

        public void clearLocked() {
            locked = false;
        }
    }

    /**
     * Timing record for one sync topic. syncType picks the policy: 0 and 1 sync until the first
     * success, with type 0 also cleared periodically by syncIfNeeded; 2 syncs once per calendar
     * day; 3 syncs when perGapValue has passed since the last try.
     */
    public static class SyncStamps implements ISaveRestore {
        public long lastTry = 0;
        public long lastSucc = 0;
        public long tryGap = 15 * 1000; // 15s
        public long perGapValue = 3600 * 1000; // 1hour
        public int syncType = 0;
        public int syncSuccTimes = 0;
        public int syncFailedTimes = 0;
        public int reserved = 0;
        public AtomicBoolean syncing = new AtomicBoolean(false);
        Util.Throttle syncTimer = new Util.Throttle(15 * 60 * 1000);

        /**
         * Any attempt within tryGap (15 s) of the last one is refused first. Until a success is
         * recorded, every type is due. For example, type 2 with lastSucc yesterday and lastTry 20
         * s ago is due, while type 3 with lastTry 30 min ago and perGapValue 1 h is not. For types
         * 0 and 1 the zero-success check above has already covered the due case, so after one
         * success they stay not due until the counters are reset. Unknown types are never due
         * after a success.
         */
        private boolean isSyncDue() {
            if (System.currentTimeMillis() - this.lastTry < this.tryGap)
                return false;

            if (this.syncSuccTimes == 0)
                return true;

            switch (this.syncType) {
                case 0:
                case 1:
                    if (syncSuccTimes == 0)
                        return true;
                    return false;
                case 2:
                    if ((new DayOfWeekHelper(this.lastSucc)).getDay() != (new DayOfWeekHelper()).getDay())
                        return true;
                    return false;
                case 3:
                    if (System.currentTimeMillis() - this.lastTry >= this.perGapValue)
                        return true;
                    return false;
            }
            return false;
        }

        /**
         * Applies only to type 0. Each time the 15-minute throttle grants an acquire, the counters
         * are cleared, so the topic becomes due again.
         */
        public void syncIfNeeded() {
            if (syncType != 0)
                return;
            if (syncTimer.tryAcquire())
                resetStamps();
        }

        @Override
        public void save(Map cfg) {
            ISRUtil.saveInteger(syncType, "syncType", cfg);
            ISRUtil.saveLong(tryGap, "tryGap", cfg);
            ISRUtil.saveLong(perGapValue, "perGapValue", cfg);
            // Timestamps and counters are kept only for the time-based types 2 and 3. Types 0 and
            // 1 start fresh after restore, and the syncing flag is never saved.
            if (syncType == 3 || syncType == 2) {
                ISRUtil.saveLong(lastTry, "lastTry", cfg);
                ISRUtil.saveLong(lastSucc, "lastSucc", cfg);
                ISRUtil.saveInteger(syncSuccTimes, "syncSuccTimes", cfg);
                ISRUtil.saveInteger(syncFailedTimes, "syncFailedTimes", cfg);
            }

        }

        @Override
        public Object restore(Map cfg) {
            syncType = ISRUtil.restoreInteger(syncType, "syncType", cfg);
            tryGap = ISRUtil.restoreLong(tryGap, "tryGap", cfg);
            perGapValue = ISRUtil.restoreLong(perGapValue, "perGapValue", cfg);
            if (syncType == 3 || syncType == 2) {
                lastTry = ISRUtil.restoreLong(lastTry, "lastTry", cfg);
                lastSucc = ISRUtil.restoreLong(lastSucc, "lastSucc", cfg);
                syncSuccTimes = ISRUtil.restoreInteger(syncSuccTimes, "syncSuccTimes", cfg);
                syncFailedTimes = ISRUtil.restoreInteger(syncFailedTimes, "syncFailedTimes", cfg);
            }
            return this;
        }

        /**
         * Called after restore, so one-shot types sync again on the next start.
         */
        public void resetByType() {
            switch (this.syncType) {
                case 0:
                case 1:
                    resetStamps();
                    break;
                default:
                    break;
            }
        }

        /**
         * Leaves the syncing flag untouched; a sync that is in progress still has to finish
         * through markSynced or markFailed.
         */
        public void resetStamps() {
            this.lastSucc = 0;
            this.lastTry = 0;
            syncFailedTimes = 0;
            syncSuccTimes = 0;
            reserved = 0;
        }

        /**
         * The compare-and-set lets only one caller claim the topic at a time. When the topic is
         * not due, the claim is released at once. A caller that receives true owns the flag and
         * must call markSynced or markFailed; otherwise every later tryBeginSync returns false.
         */
        public boolean tryBeginSync() {
            if (syncing.compareAndSet(false, true)) {
                if (isSyncDue()) {
                    lastTry = System.currentTimeMillis();
                    return true;
                }
                syncing.set(false);
            }
            return false;
        }

        /**
         * Records a success at the current time and releases the claim taken by tryBeginSync.
         */
        public void markSynced() {
            lastTry = System.currentTimeMillis();
            lastSucc = lastTry;
            syncSuccTimes++;
            syncing.set(false);
        }

        /**
         * Records a failed attempt and releases the claim; lastTry still advances, so the next
         * attempt waits tryGap.
         */
        public void markFailed() {
            lastTry = System.currentTimeMillis();
            syncFailedTimes++;
            syncing.set(false);
        }

    }

    /**
     * Indexed by roleType 0 to 3 in getDeviceTypeName.
     */
    private static final String[] roleNames = {
            "User Phone",
            "Logical Server",
            "Router",
            "Sub Device"
    };

    static final String TAG = BaseDevice.class.getSimpleName();
    /**
     * Lazily copied from CoreData by getUserPhone and shared by every device.
     */
    private static UserPhone userPhone = null;
    private static final Object userPhoneLock = new Object();
    /**
     * Shared by all devices; nextSendId keeps it in the range 511 to 65534.
     */
    private static int sendSeq = 0;
    protected int roleType = -1;
    protected UniId deviceId = new UniId(0L);
    protected DeviceConfig config = new DeviceConfig();
    protected Codec codec = new Codec();
    protected ArrayList addrs = new ArrayList();
    protected ArrayList routers = new ArrayList();
    public boolean reqUpdateName = false;
    protected ArrayList tags = new ArrayList(); // ArrayList<Tag>

    protected CallbackDispatcher sessionLock = new CallbackDispatcher();

    private IdStatMachine.StateListener stateListener = new DeviceStateHandler(this);

    IdStatMachine idMachine = new IdStatMachine(stateListener);
    private DevProfileMachine profileMachine = new DevProfileMachine();
    public LockController lockController = new LockController(this);
    CommChannel.CommListener slaveListener = new DeviceConnListener(this);
    /**
     * One-minute throttle; updateDeviceInfo ignores every report it does not grant.
     */
    private Util.Throttle syncTimeout = new Util.Throttle(1 * 60 * 1000);

    // 0: timers, 1: base infos, 2: manufactory infos, 3: name, 4: auth, 5: role infos
    SyncStamps[] syncStamps = {
            new SyncStamps(),
            new SyncStamps(),
            new SyncStamps(),
            new SyncStamps(),
            new SyncStamps(),
            new SyncStamps(),
    };

    /**
     * No-op base; callers pass subclasses that override onRecv to receive a decoded reply.
     */
    public static class RecvCallback {
        public  void onRecv(BasePacket.FramedPacket header, BufferProcessor packet, int packetLen) {

        }
    }

    /**
     * Entry that sendTracked stores in pendingSessions, keyed by command id, keeping the original
     * request and caller callback.
     */
    public static class PendingSession {

        Packet request;

        CommChannel.ResultCallback callback;
        private int cmdId;

        public PendingSession(int cmdId, Packet request, CommChannel.ResultCallback callback) {
            this.cmdId = cmdId;
            this.request = request;
            this.callback = callback;
        }
    }
    /**
     * Keys are autoboxed command ids, and access is guarded by synchronising on the map itself. A
     * second tracked send with the same command id replaces the earlier entry.
     */
    Map pendingSessions = new HashMap();
    private AtomicBoolean sessLocked = new AtomicBoolean(false);
    /**
     * isSessionLocked also reports locked while this throttle's 3-second period has not elapsed.
     */
    private Util.Throttle lockTimeout = new Util.Throttle(3000);
    /**
     * Limits refreshLockTimer to posting one DeviceSyncTask per 30 seconds.
     */
    private Util.Throttle lockRetryTimer = new Util.Throttle(30 * 1000);

    @Deprecated
    public BaseDevice() {
        // Base and manufactory infos use the daily policy (type 2); every other topic syncs until
        // its first success.
        syncStamps[0].syncType = 0;
        syncStamps[1].syncType = 2;
        syncStamps[2].syncType = 2;
        syncStamps[3].syncType = 0;
        syncStamps[4].syncType = 0;
        syncStamps[5].syncType = 0;
    }

    public BaseDevice(UniId deviceId, String name) {
        this(deviceId);

        // At this point roleType is still -1 from this(deviceId), so a null name becomes "Unkonw
        // Device". updateName then runs syncDeviceName. On a new device, stamp 3 has lastTry 0 and
        // no successes, so it is due and is marked synced here. A later startSync therefore skips
        // the name step until that stamp is reset.
        if (name == null)
            name = getDeviceTypeName(roleType);
        updateName(name);
    }

    /**
     * this() sets the sync policies first. The new addrs list is already empty when cleared.
     */
    public BaseDevice(UniId deviceId) {
        this();
        this.deviceId = deviceId;
        this.roleType = -1;

        addrs.clear();
        // shouldSkipInit always returns false, so onInit always runs. Because it runs inside the
        // BaseDevice constructor, a subclass override executes before the subclass's own field
        // initialisers.
        if (!shouldSkipInit()) {
            onInit();
        }
    }

    private boolean shouldSkipInit() {
        return false;
    }

    protected void onInit() {

    }

    /**
     * Run after a successful command-12 session. It clears every stamp's counters, marks the id
     * machine inited, clears the lock, replaces the codec, drops routers and clears the pending
     * rename flag.
     */
    private void resetSync() {
        for (SyncStamps stamp : syncStamps) {
            stamp.resetStamps();
        }

        idMachine.setInited(true);
        lockController.clearLocked();
        codec = new Codec();
        routers.clear();
        reqUpdateName = false;
    }

    /**
     * Looked up from the CoreData singleton on every call rather than cached.
     */
    private static final PacketHandler getSessionSender() {
        return CoreData.getInstance().connBase;
    }

    public static String getDeviceTypeName(int roleType) {
        // The index must be 0 to 3. For example, 2 gives "Router", while 4 passes the first bound
        // but fails the length check and falls to the unknown name.
        return roleType >= 0 && roleType <= 4 && roleType < roleNames.length ? roleNames[roleType] : "Unkonw Device";
    }

    public final int getRoleType() {
        return roleType;
    }

    public final int getDeviceType() {
        return config.deviceType;
    }

    public final String getName() {
        return config.name;
    }

    public final int getProtocolVersion() {
        return config.protocolVersion;
    }

    public final CommAddr getCommAddr() {
        // The first direct address wins. updateAddr inserts the newest address at index 0. Without
        // addresses, the first router's address is used, and null means no route at all.
        if (addrs.isEmpty())
            return (routers.isEmpty() ? null : ((Router) routers.get(0)).getCommAddr());
        else
            return (CommAddr) addrs.get(0);
    }

    public CommChannel getCommChannel() {
        CommAddr addr = getCommAddr();
        return addr != null ? CoreData.getInstance().connManager.getConnectionInfo(addr) : null;
    }

    public final UniId getId() {
        return deviceId;
    }

    public int getSlaveType() {
        CommAddr addr = getCommAddr();

        // Address type 5 maps to slave type 4; every other type, and a missing address, gives 0.
        return addr != null && addr.getAddrType() == 5 ? 4 : 0;
    }

    public final void updateName(String name) {
        // Null or unchanged names do nothing. A change marks reqUpdateName and tries a name sync,
        // which stamp 3 may refuse.
        if (name != null && !config.name.equals(name)) {
            this.config.name = name;
            reqUpdateName = true;
            syncDeviceName(getCommAddr());
        }
    }

    /**
     * For example, (short) -1 gives 65535; unsignedByte likewise turns (byte) 0x8B into 139.
     */
    public static final int unsignedShort(short value) {
        return value & 0XFFFF;
    }

    public static final short unsignedByte(byte value) {
        return (short) (value & 0XFF);
    }

    public void updateAddr(CommAddr addr) {
        Log.i(TAG, "Updating addr:" + addr + " to: " + this.deviceId + " / " + this.config.name);

        // The last, oldest address is removed and its channel stops notifying this device. Each
        // call then removes one address and adds one, so a one-element list stays at one element.
        if (!addrs.isEmpty()) {
            CommAddr last = (CommAddr) addrs.remove(addrs.size() - 1);
            CommChannel s = CoreData.getInstance().connManager.getConnectionInfo(last);
            if (s != null) {
                s.removeListener(slaveListener);
            }
        }
        addrs.add(0, addr);

        CommChannel s = CoreData.getInstance().connManager.getConnectionInfo(addr);
        if (s != null) {
            s.addListener(slaveListener);
            // Replays the channel's current state as both old and new state, so the listener
            // reacts to it immediately instead of waiting for the next transition.
            slaveListener.onStateChanged(addr, s.getState(), s.getState());
            Log.i(TAG, "Updated device slave type: " + config.deviceType + " to: " + deviceId + " / " + config.name);
        }
    }

    public static boolean isRequestCmd(int cmdId) {
        // Requests are even ids and responses are odd ids within 0 to 38. For example, 14 is a
        // request, 15 its response, and 39 neither.
        return (cmdId >= 0 && cmdId <= 38) && ((cmdId & 1) == 0);
    }

    public static boolean isResponseCmd(int cmdId) {
        return (cmdId >= 0 && cmdId <= 38) && ((cmdId & 1) == 1);
    }

    public static final short nextSendId() {
        // On first use sendSeq is 0, so it jumps to 511; 511 is returned and 512 stored. On
        // reaching 65535 it wraps back to 511. Ids below 511, including 0, are never issued, and
        // checkHeader rejects a zero sequence. Values above 32767 come out as negative shorts.
        if (sendSeq < 511 || sendSeq >= 0xFFFF) {
            sendSeq = 511;
        }

        return (short) ((sendSeq++) & 0xffff);
    }

    public static BasePacket.UpdatePacketBase createProtocolFrame(boolean forSrv, CommAddr addr) {
        BasePacket.UpdatePacketBase ht = null;
        if (addr != null) {
            if (forSrv) {
                // For servers, type 3 gives a no-op frame and type 5 the extended frame. The
                // client branch differs only for type 5, which gives the plain update frame. Other
                // types, or a null address, return null, and the caller then writes the protocol
                // header without an outer frame.
                switch (addr.getAddrType()) {
                    case 3:
                        ht = new BasePacket.NoopUpdatePacket();
                        break;
                    case 5:
                        ht = new BasePacket.UpdatePacketExt();
                        break;
                    default:
                        break;
                }
            } else {
                switch (addr.getAddrType()) {
                    case 3:
                        ht = new BasePacket.NoopUpdatePacket();
                        break;
                    case 5:
                        ht = new BasePacket.UpdatePacket();
                        break;
                    default:
                        break;
                }
            }
        }

        return ht;
    }

    public BasePacket.UpdatePacketBase newFrameHeader(boolean forSrv) {
        BasePacket.UpdatePacketBase ht = createProtocolFrame(forSrv, getCommAddr());
        if (ht != null) {
            // Fills the outer frame from a zero UniId, this device's id and short id, the user
            // phone's id and the constant 0x8000.
            ht.apply(new UniId(0L), getId(), config.shortId, getUserPhone().getId(), 0x8000);
        }
        if (ht == null)
            Log.w(TAG, "Skipped FrameHeader() for addr: " + getCommAddr());

        return ht;
    }

    public static BasePacket.FramedPacket createProtocolHeader(BasePacket body, int cmdId, int protVer) {
        // Returns null for a null body or for an id that is not an even request id in 0 to 38. The
        // command id travels in tag and a fresh sequence number in seq.
        if (body == null || !isRequestCmd(cmdId)) {
            return null;
        }

        BasePacket.FramedPacket fr = new BasePacket.FramedPacket();
        fr.setVersion(protVer);
        fr.seq = nextSendId();
        fr.tag = (short) (cmdId & 0xFFFF);
        fr.body = body;
        return fr;
    }

    public BasePacket.FramedPacket checkHeader(BufferProcessor packet) {
        if (packet != null) {
            // The framed header and then the status header are decoded from the same buffer in
            // order, so the buffer must be positioned at the start of the reply.
            BasePacket.FramedPacket hf = new BasePacket.FramedPacket();
            hf.setVersion(getProtocolVersion());
            hf.decodeBody(packet);
            BasePacket.StatusHeader hw = new BasePacket.StatusHeader();
            hw.decodeBody(packet);
            Log.i(TAG, describe() + " CheckHeader: " + ("sId=" + hf.seq + ", cmdId=" + hf.tag + ", errCode=" + hw.code));
            // Short-circuiting means handleStatusChange, with its side effects, runs only for a
            // non-zero sequence and a response command id.
            if (unsignedShort(hf.seq) != 0 && isResponseCmd(unsignedShort(hf.tag)) && handleStatusChange(unsignedByte(hw.code), unsignedShort(hf.tag))) {
                return hf;
            }
        }

        Log.i(TAG, "CheckIdProtHeader() failed...");
        return null;
    }

    private final boolean handleStatusChange(int status, int cmdId) {
        // Status 8 sets the auth request, marks the device locked and not lockable. Status 11 sets
        // the join request. These side effects happen even when the reply is then refused.
        switch (status) {
            case 8:// AuthFailed
                idMachine.setAuthReq(true);
                lockController.lockable = false;
                lockController.locked = true;
                break;
            case 11:// not joined
                idMachine.setJoinReq(true);
                break;
        }
        // Statuses 0, 3 and 7 are accepted for any command; 8 and 11 only on command 1, the
        // response to the role-info request 0. For example, status 8 on command 15 locks the
        // device but returns false.
        if (status == 0 || status == 3 || status == 7 || (cmdId == 1 && (status == 11 || status == 8))) {
            return true;
        }
        return false;
    }

    private void updateId(UniId id) {
        if (id != null && !id.equals(getId())) {
            Log.i(TAG, "Device's id changed: " + deviceId + " => " + id);

            CoreData.getInstance().idManager.switchId(this, id);
        }
    }

    public void handleRequest(int cmdId, ResultCallback callback) {
        // Non-request ids report result 1. Cases 2, 4, 8, 10 and 16 also report 1. Case 0 and
        // unlisted even ids never invoke the callback.
        if (!isRequestCmd(cmdId)) {
            if (callback != null)
                callback.onResult(1);
            return;
        } else {
            switch (cmdId) {
                case 0:
                    syncRoleInfos();
                    break;
                case 2:
                case 4:
                case 8:
                case 10:
                case 16:
                    if (callback != null)
                        callback.onResult(1);
                    break;
                case 12: {
                    BasePacket.IdPacket idPkt = new BasePacket.IdPacket();
                    idPkt.id = -1;
                    // The connection check uses the channel state at call time; state 4 counts as
                    // connected.
                    AtomicBoolean connected = new AtomicBoolean(false);
                    CommChannel sess = CoreData.getInstance().connManager.getConnectionInfo(getCommAddr());
                    if (sess != null && sess.getState() == 4) {
                        connected.set(true);
                    }

                    // The session is sent with no receiver, so the NO_NOTIFY preset applies. Sync
                    // state is reset only when it was scheduled. The callback gets 0 only when the
                    // session was scheduled and the channel was connected, otherwise 3.
                    boolean suc = asyncSession(idPkt, 12, null);
                    if (suc)
                        resetSync();

                    if (callback != null) {
                        callback.onResult((!suc || !connected.get() ? 3 : 0));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public void send(Packet data) {
        // checkSessionReady always returns true; it is called for its side effect of
        // refreshLockTimer.
        if (!checkSessionReady())
            return;

        getSessionSender().handlePacket(data);
    }

    public static class ResultCallback {
        public void onResult(int result) {
        }
    }

    public void updateDeviceInfo(BasePacket.RepInfo info) {
        // A report arriving within a minute of the last accepted one is dropped entirely. ssid and
        // psw take the packet's array references rather than copies.
        if (info == null || !syncTimeout.tryAcquire())
            return;

        config.deviceType = PeerDecoder.toInt(info.versionA);
        config.firmwareVer = PeerDecoder.toInt(info.versionB);
        config.configCounter = PeerDecoder.toInt(info.versionC);
        config.manuCode = PeerDecoder.toInt(info.versionD);
        config.productCode = PeerDecoder.toInt(info.versionE);
        config.shortId = PeerDecoder.toInt(info.versionF);

        config.ssid = info.key;
        config.psw = info.extra;
    }

    private void saveConfigTo(Map cfg) {
        config.save(cfg);
    }

    // fail will not notify...
    public boolean asyncSession(BasePacket message, int cmdId, RecvCallback callback) {
        // A null receiver selects NO_NOTIFY; otherwise DEFAULT is used.
        return asyncSession(message, cmdId, callback, callback == null ? SessionConfig.NO_NOTIFY
                : SessionConfig.DEFAULT);
    }

    public boolean startSession(Packet a1, Packet a2, CommChannel.ResultCallback c1, SessionConfig b1) {
        // Sends without a send-side callback; only the receive callback is passed on.
        return startSession(a1, null, a2, c1, b1);
    }

    public boolean send(Packet packet, CommChannel.ResultCallback callback) {
        // Uses the sender's onReceive with the callback, after the readiness check that always
        // passes.
        return checkSessionReady() && getSessionSender().onReceive(packet, callback);
    }

    // a non-zero cmdId keeps the session pending and schedules a check after 2s
    public boolean sendTracked(Packet packet, CommChannel.ResultCallback callback, int cmdId) {
        boolean result;
        // For a tracked send, the caller's callback is kept in the pending entry while the sender
        // gets a DeviceMsgReceiver for this device. The timeout task is posted before the send, so
        // it runs even when onSend fails.
        if (cmdId != 0) {
            PendingSession session = new PendingSession(cmdId, packet, callback);
            synchronized (pendingSessions) {
                pendingSessions.put(cmdId, session);
            }
            DeviceMsgReceiver trackedCallback = new DeviceMsgReceiver(this);
            TaskPool.getQueue().postDelayed(new SessionTimeoutTask(this, cmdId), 2000L);
            result = getSessionSender().onSend(packet, trackedCallback);
        } else {
            result = getSessionSender().onSend(packet, callback);
        }
        return result;
    }

    public boolean startSession(Packet onSent, CommChannel.ResultCallback sendCallback, Packet onRecv,
              CommChannel.ResultCallback recvCallback, SessionConfig config) {
        // Both packets are required, and a missing config falls back to DEFAULT.
        if (onSent == null || onRecv == null) {
            return false;
        }

        if (config == null) {
            config = SessionConfig.DEFAULT;
        }

        AtomicInteger retry = new AtomicInteger(config.retryCount);

        // A preset with retryCount 0 or less schedules nothing and returns false.
        if (retry.intValue() <= 0) {
            return false;
        }

        AtomicBoolean done = new AtomicBoolean(false);
        AtomicBoolean removed = new AtomicBoolean(false);
        // The retry counter and the done and removed flags are fresh atomics shared only with this
        // task, which tracks retries and completion through them.
        SendRetryTask task = new SendRetryTask(this, retry, done, config, onSent, sendCallback,
                recvCallback, onRecv, removed);
        // True means the task was queued, not that the device answered. When queueing fails, a
        // FORCE-style config also clears the session lock.
        if (!TaskPool.getQueue().schedule(task, 1000L, 0L)) {
            if (config.forceRetry)
                unlockSession();

            Log.w(TAG, "Push AsyncSess failed...");
            return false;
        }

        return true;
    }

    public boolean asyncSession(BasePacket message, int cmdId, RecvCallback callback, SessionConfig config) {
        // Refuses while the session lock flag is set or the lock throttle has not elapsed, and
        // refuses when the device has no route.
        if (isSessionLocked()) {
            Log.i(TAG, "AysncSess(Prot, cmdId, recvCB, sessConf) refused, session is locking...");
            return false;
        }

        if (getCommAddr() == null) {
            Log.d(TAG, "Cannot sess with a device with no connection: " + this);
            return false;
        }

        // The receive packet starts empty for the same address and is filled by the scheduled
        // session.
        Packet sendPck = new Packet(getCommAddr());
        Packet recvPck = new Packet(getCommAddr());
        BufferProcessor buff = new BufferProcessor(sendPck.buffer, 0);

        UserPhone p = getUserPhone();
        BasePacket.FramedPacket protHead = p.createProtocolHeader(message, cmdId, getProtocolVersion());
        Log.d(TAG, "Device (" + getName() + ")'s protocol version: " + getProtocolVersion());
        protHead.setVersion(getProtocolVersion());
        BasePacket.UpdatePacketBase ht = newFrameHeader(false);
        // With an outer frame, the protocol header becomes its body. Without one, for example for
        // an address type other than 3 or 5, the header is written directly.
        if (ht != null) {
            ht.setVersion(getProtocolVersion());
            ht.body = protHead;
            buff.writeTo(ht);
        } else {
            buff.writeTo(protHead);
        }

        // The written length and the header's sequence number let the session code match the reply
        // to this request.
        sendPck.length = buff.getWritePos();
        sendPck.sequence = PeerDecoder.toInt(protHead.seq);
        Log.i(TAG, "ProtId(" + cmdId + "), " + "sendMsg (from: " + getUserPhone().getName() + "): " + ByteUtils.toHex(sendPck.buffer, sendPck.length));
        // A receiver wrapper is created only when a callback was given, carrying the command id
        // and header so the reply can be checked against this request.
        boolean result = startSession(sendPck, recvPck, callback == null ? null : new SessionMsgReceiver(this, cmdId, protHead, callback), config);
        return result;
    }

    public IDeviceManager.DeviceAccessInfo buildSdkConfig(boolean skipIfNotExist) {
        // The access key is looked up by this device's id under key id "LLK1". When it is absent
        // and skipIfNotExist is true, null is returned; otherwise the result carries no key
        // fields.
        AesKeys.Key key = AesKeys.getKey(this.getId().getLong(), KeyIds.toKeyId("LLK1"));
        Log.d(TAG, "Getting key: " + key);
        if (key == null && skipIfNotExist)
            return null;

        IDeviceManager.DeviceAccessInfo sdkConfig = new IDeviceManager.DeviceAccessInfo();

        sdkConfig.deviceId = this.getId().copy();
        if (key != null) {
            // clone gives the caller its own key array.
            sdkConfig.accessKey = key.key.clone();
            sdkConfig.keyId = "LLK1".getBytes();
        }

        sdkConfig.extras = new HashMap();
        // extras holds the DeviceConfig entries in the same form save writes, including Base64
        // ssid and psw.
        saveConfigTo(sdkConfig.extras);
        return sdkConfig;
    }

    /**
     * A reply matches a request when both carry the same sequence id and the reply's tag is one
     * more than the request's tag. For example, request 14 is answered by 15.
     */
    public boolean isReplyOf(BasePacket.FramedPacket recv, BasePacket.FramedPacket send) {
        return (recv != null && send != null) && (recv.seq == send.seq) && (recv.tag == send.tag + 1);
    }

    @Override
    public void save(Map cfg) {
        // Routers, lock state and pending sessions are not saved. The key names here must match
        // those in restore, including "profineMachine" and "syncStat".
        ISRUtil.saveInteger(roleType, "roleType", cfg);
        ISRUtil.saveObject(deviceId, "id", cfg);
        ISRUtil.saveObject(config, "config", cfg);
        ISRUtil.saveObject(codec, "codec", cfg);
        ISRUtil.saveObject(addrs, "addrs", cfg);
        ISRUtil.saveBoolean(reqUpdateName, "reqUpdateName", cfg);
        ISRUtil.saveObject(tags, "tags", cfg);
        ISRUtil.saveObject(idMachine, "idMachine", cfg);
        ISRUtil.saveObject(profileMachine, "profineMachine", cfg);
        ISRUtil.saveObject(syncStamps, "syncStat", cfg);
    }

    @Override
    public Object restore(Map cfg) {
        roleType = ISRUtil.restoreInteger(roleType, "roleType", cfg);
        deviceId = (UniId) ISRUtil.restoreObject(deviceId, "id", cfg);
        config = (DeviceConfig) ISRUtil.restoreObject(config, "config", cfg);
        codec = (Codec) ISRUtil.restoreObject(codec, "codec", cfg);
        addrs = (ArrayList) ISRUtil.restoreObject(addrs, "addrs", cfg);
        reqUpdateName = ISRUtil.restoreBoolean(reqUpdateName, "reqUpdateName", cfg);
        tags = (ArrayList) ISRUtil.restoreObject(tags, "tags", cfg);
        idMachine = (IdStatMachine) ISRUtil.restoreObject(idMachine, "idMachine", cfg);
        profileMachine = (DevProfileMachine) ISRUtil.restoreObject(profileMachine, "profineMachine", cfg);
        syncStamps = (SyncStamps[]) ISRUtil.restoreObject(syncStamps, "syncStat", cfg);
        // Once restored, one-shot stamps (types 0 and 1) are cleared so they sync again, while
        // daily and periodic stamps keep their saved timestamps.
        for (SyncStamps stamp : syncStamps) {
            stamp.resetByType();
        }

        return this;
    }

    @Override
    public boolean equals(Object obj) {
        // Two devices are equal when their ids are equal, and hashCode follows the same id.
        return obj == this || (obj instanceof BaseDevice && ((BaseDevice) obj).deviceId.equals(deviceId));
    }

    @Override
    public int hashCode() {
        return deviceId.hashCode();
    }

    protected void resetSyncStamps() {
        // Type-0 stamps whose 15-minute throttle allows it are cleared, and then the session lock
        // flag is released.
        for (SyncStamps stamp : syncStamps) {
            stamp.syncIfNeeded();
        }
        unlockSession();
    }

    public void release() {
        // The id, codec and sync stamps become null. Sync methods and resetSyncStamps index the
        // nulled syncStamps array and would throw NullPointerException, so the device must not be
        // reused after release.
        sessionLock.clear();

        codec = null;
        addrs.clear();
        routers.clear();
        tags.clear();
        deviceId = null;
        syncStamps = null;
        lockController.clearLocked();
    }

    protected static UserPhone getUserPhone() {
        // The value is copied from CoreData the first time it is non-null. While CoreData has
        // none, every call checks again.
        if (userPhone == null) {
            synchronized (userPhoneLock) {
                if (userPhone == null)
                    userPhone = CoreData.getInstance().userPhone;
            }
        }
        return userPhone;
    }

    public void syncTimers() {
        // Claims stamp 0 and records success at once; no packet is sent here. syncBaseInfos,
        // syncManufactoryInfos and syncDeviceName follow the same pattern for their stamps.
        if (syncStamps[0].tryBeginSync()) {
            Log.i(TAG, "Synchronizing timers...");
            syncStamps[0].markSynced();
        } else
            Log.i(TAG, "NO NEED to synchronizing timers...");
    }

    public void syncBaseInfos() {
        if (syncStamps[1].tryBeginSync()) {
            Log.i(TAG, "Synchronizing base frame/role infos...");
            syncStamps[1].markSynced();
        } else
            Log.i(TAG, "NO NEED to synchronizing base frame/role infos...");
    }

    public void syncManufactoryInfos() {
        if (syncStamps[2].tryBeginSync()) {
            Log.i(TAG, "Synchronizing manufatory infos...");
            syncStamps[2].markSynced();
        } else
            Log.i(TAG, "NO NEED to synchronizing manufatory infos...");
    }

    public void syncRoleInfos() {
        if (syncStamps[5].tryBeginSync()) {
            Log.i(TAG, "Synchronizing role infos...");
            BasePacket.ExtPacket roleInfo = new BasePacket.ExtPacket();
            roleInfo.setVersion(getProtocolVersion());
            // The role info carries the phone's id, its role type in version2 and its name as 16
            // fixed bytes. A fixed fallback name is used when the conversion returns null, and
            // length always matches content.
            roleInfo.senderId = getUserPhone().getId();
            roleInfo.version2 = (byte) getUserPhone().getRoleType();
            roleInfo.content = Util.toFixedBytes(getUserPhone().getName(), 16);
            if (roleInfo.content == null)
                roleInfo.content = "X-Light Phone".getBytes();
            roleInfo.length = (byte) roleInfo.content.length;
            // Sent as request 0, whose response 1 is accepted by handleStatusChange even with
            // status 8 or 11. When the session cannot be queued, the stamp is marked failed to
            // release its claim; otherwise RepRoleHandler receives the reply.
            if (!asyncSession(roleInfo, 0, new RepRoleHandler(this), SessionConfig.FORCE)) {
                syncStamps[5].markFailed();
            }
        } else
            Log.i(TAG, "NO NEED to synchronize role infos...");
    }

    public void syncDeviceName(CommAddr addr) {
        // addr is used only in the log lines; stamp 3 alone decides whether the name is considered
        // synced.
        if (syncStamps[3].tryBeginSync()) {
            Log.i(TAG, getName() + "(" + addr + ") synchronizing name...");
            syncStamps[3].markSynced();
        } else
            Log.i(TAG, "NO NEED " + getName() + "(" + addr + ") synchronizing name...");
    }

    public void syncAuthInfos() {
        // Claims stamp 4 and queries the lock. syncLock marks the stamp failed if its session
        // cannot be queued.
        if (syncStamps[4].tryBeginSync()) {
            Log.i(TAG, "Synchronizing auth infos...");
            lockController.resyncLock();
        } else
            Log.i(TAG, "NO NEED to synchronize auth infos...");
    }

    public void startSync() {
        Log.i(TAG, "Start synchronize device: " + getName() + " / " + getCommAddr());
        // Only protocol version 2 sets the id machine to state 5 before syncing, runs the auth and
        // name steps and activates the machine. The order is role, auth, activation, base,
        // manufactory, name, then timers.
        if (getProtocolVersion() == 2) {
            this.idMachine.setState(5);
        }

        syncRoleInfos();
        if (getProtocolVersion() == 2)
            syncAuthInfos();

        if (getProtocolVersion() == 2) {
            this.idMachine.activate();
        }

        syncBaseInfos();
        syncManufactoryInfos();
        if (getProtocolVersion() == 2)
            syncDeviceName(getCommAddr());
        syncTimers();
    }

    public void joinDevice() {
        joinDevice(getId());
    }

    public void joinDevice(UniId id) {
        Log.i(TAG, "Joining device: " + this);
        BasePacket.SessionPacket sessionPkt = new BasePacket.SessionPacket();
        sessionPkt.setVersion(getProtocolVersion());
        sessionPkt.sourceId = id;
        // Sent as request 10 with the FORCE preset, and RepJoinHandler receives the reply. A
        // scheduling failure is only logged.
        if (!asyncSession(sessionPkt, 10, new RepJoinHandler(this), SessionConfig.FORCE)) {
            Log.w(TAG, "JoinDevice failed when AsyncSess...");
        }
    }

    public void unlockSession() {
        // Clears only the flag; isSessionLocked can still report locked until the lock throttle
        // elapses.
        sessLocked.set(false);
    }

    public boolean isSessionLocked() {
        return sessLocked.get() || !lockTimeout.isElapsed();
    }

    public void refreshLockTimer() {
        // Posts at most one DeviceSyncTask per 30 seconds, each run 3 seconds after posting.
        if (lockRetryTimer.tryAcquire()) {
            TaskPool.getQueue().postDelayed(new DeviceSyncTask(this), 3000L);
        }
    }

    public boolean checkSessionReady() {
        // Never refuses; the only effect is possibly scheduling the sync task.
        refreshLockTimer();

        return true;
    }

    public String describe() {
        // Used by log lines throughout, for example in the lock controller.
        return "{ name: " + getName() + ", id: " + getId() + ", addr: " + getCommAddr() + "}";
    }
}
