/*
 * Keeps the phone's record of timers set on lighting devices and builds, sends and parses the
 * timer commands exchanged with them. AddTimerTask and DeleteTimerTask each build a command packet
 * with the static builders, start an async session, and wait on a TimerResponse for up to three
 * seconds while the session callback is given that object. Afterwards they update storedTimers
 * (countdown and alarm entries) or dnTimers (day-on and day-off entries) through
 * CoreData.timerController. dumpTimers queries connected devices after clearing the shared
 * syncedDays map, and checkSyncedData matches the isOn flags of stored nodes against that map.
 * save and restore persist both maps and a phone id through ISRUtil.
 */
package com.ws.up.frame.devices.slaves;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.ws.up.base.codec.BasePacket;
import com.ws.up.base.codec.BufferProcessor;
import com.ws.up.base.comm.CommChannel;
import com.ws.up.base.packet.Packet;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.R;
import com.ws.up.ui.config.UIConfig;
import com.ws.up.ui.config.UiHelper;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.IdGenerator;
import com.ws.utils.Logger;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The nested tasks reach the live controller through CoreData.timerController and read and write
 * its public maps directly, so those maps are shared across threads.
 */
@SuppressLint("UseSparseArrays")
public class TimerController implements ISaveRestore {

    /**
     * Shared as the log tag by every nested class as well.
     */
    public static final String logTag = TimerController.class.getSimpleName();

    /**
     * Holds nodes whose taskType is not 2, keyed by the currentUtc millis set when the add command
     * was sent. DeleteTimerTask removes by item.currentUtc, so an item must keep the exact
     * currentUtc of its node for deletion to find it.
     */
    public Map<Long, TimerNode> storedTimers = new HashMap<>(); // Map<Long, TimerNode>
    /**
     * Starts as zero. Both save and restore replace a zero id with IdGenerator.generate(), so a
     * zero id is never the one written out.
     */
    public UniId phoneId = new UniId(0);
    /**
     * Holds taskType 2 nodes keyed by a millis value. saveNode removes a device's earlier node
     * with the same timerId (1 for on, 2 for off) before putting a new one. checkSyncedData adds
     * nodes under nextFreeDnKey() or under a storedTimers key.
     */
    public HashMap<Long, TimerNode> dnTimers = new HashMap<>(); // Map<Long, TimerNode>

    /**
     * Raw static map from a device UniId to the list of timer ids (as Short) reported for it. It
     * is shared by all instances, cleared at the start of dumpTimers and read by checkSyncedData.
     */
    static Map syncedDays = new HashMap<>(); // Map<UniId, ArrayList<Short>>

    /**
     * Writes both maps and the phone id under the keys "timers", "dnTimers" and "phoneId", the
     * same keys restore reads.
     */
    @Override
    public void save(Map states) {
        ISRUtil.saveObject(storedTimers, "timers", states);

        ISRUtil.saveObject(dnTimers, "dnTimers", states);

        if (phoneId.getLong() == 0) {
            phoneId = IdGenerator.generate();
            Log.d("vbnm", "gened id:" + phoneId.toString());
        }
        ISRUtil.saveObject(phoneId, "phoneId", states);
    }

    /**
     * Casts the restored objects back without checks, so the stored values must have the same
     * types the fields declare. Returns this.
     */
    @Override
    public Object restore(Map states) {
        storedTimers = (Map) ISRUtil.restoreObject(storedTimers, "timers", states);
        dnTimers = (HashMap) ISRUtil.restoreObject(dnTimers, "dnTimers", states);
        phoneId = (UniId) ISRUtil.restoreObject(phoneId, "phoneId", states);

        if (phoneId.getLong() == 0) {
            phoneId = IdGenerator.generate();
            Log.d("vbnm", "gened id:" + phoneId.toString());
        }
        Log.d("vbnm", "id:" + phoneId.toString());
        return this;
    }

    /**
     * Blocks the calling thread for about 800 ms per queried device: a 200 ms sleep plus a wait of
     * up to 600 ms. Devices are skipped unless they have a communication address, report protocol
     * version 2 and have an open channel. Synchronized on the controller, so two dumps cannot
     * interleave their clearing and filling of syncedDays.
     */
    public synchronized void dumpTimers(boolean single) {

        // Clearing first keeps ids from an earlier pass out of the map that this pass fills.
        syncedDays.clear();
        Logger.log(logTag, "====================start dumping timers==================");

        ArrayList<GroupCtrlItem> controlItems = CoreData.getFirstGroup().getItems();
        for (final GroupCtrlItem controlItem : controlItems) {
            if (controlItem.getSlave() != null &&
                    controlItem.getSlave().getCommAddr() != null &&
                    controlItem.getSlave().getProtocolVersion() == 2) {

                final CommChannel ch = CoreData.getInstance().connManager.getConnectionInfo(
                        controlItem.getSlave().getCommAddr());

                // Only channels whose state equals 4 are queried; any other item is skipped with
                // no log line.
                if (ch != null && ch.getState() == 4) {

                    Logger.log(logTag, ">>> start dump device :" + controlItem.getSlave().getName());
                    // The read-all command is sent with NO_NOTIFY, so no reply is handled here.
                    // The sleep separates it from the tracked query that follows.
                    controlItem.sendWithMode(buildReadAllCommand(), null, BaseDevice.SessionConfig.NO_NOTIFY);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    BaseDevice baseDevice = controlItem.getSlave();

                    if (baseDevice == null) {
                        Logger.log(logTag, "no device found!");
                        continue;
                    }
                    // The packet carries only the device address. TimerIdListCallback gets this
                    // controller, the response object and the device.
                    Packet p = new Packet(baseDevice.getCommAddr());
                    TimerResponse mTimerRet = new TimerResponse();

                    // The wait must be inside the monitor of mTimerRet. Waiting releases it, so
                    // the callback can take it to notify. After 600 ms the loop moves on whether
                    // or not a reply came.
                    synchronized (mTimerRet) {

                        baseDevice.sendTracked(p,
                                new TimerIdListCallback(this, mTimerRet, baseDevice), 0);
                        try {
                            mTimerRet.wait(600);

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Logger.log(logTag, ">>> end dump device :" + controlItem.getSlave().getName());
                }
            }
        }

        Logger.log(logTag, "====================end dumping timers====================");
    }

    /**
     * Adds one timer to device devId from a CountdownItem. run sends the command with retries. On
     * a zero error code it stores a TimerNode and reports through the callback.
     */
    public static class AddTimerTask implements Runnable {

        /**
         * Codes seen by onResult are 0 for success, -100 when the device is not registered or no
         * reply filled the response, -1 when the reply's command field is 9, or the device's own
         * nonzero error code.
         */
        public interface ResultCallback {
            void onResult(int errCode);
        }

        private ResultCallback callback;

        private UniId devId;

        /**
         * Public and changed by run: currentUtc, nextUtc, timerId and isOn are rewritten, so the
         * caller's item shows the sent values afterwards.
         */
        public CountdownItem item;

        /**
         * With retryCount counted from 0, up to six failing sends are made before giving up.
         */
        private static int MAX_RETRIES = 5;

        public AddTimerTask(UniId pDevId, CountdownItem pTimerItem) {
            devId = pDevId;
            item = pTimerItem;
        }

        /**
         * Sets the item's times by taskType. For 0, nextUtc is now plus countdownSeconds, so 90 s
         * with now at 1,000,000 gives 1,090,000. For 1 and 2, nextUtc is the next local occurrence
         * of countdownSeconds taken as a second of the day. Other types keep their old times.
         * Returns null if the device is unknown; otherwise returns a response that keeps errCode
         * -100 unless the session callback decodes a reply into it.
         */
        private TimerResponse sendTimerCommand(StandardSlave.BaseAct pCmd, short timerId) {

            if (item.taskType == 0) {
                item.currentUtc = System.currentTimeMillis();
                item.nextUtc = item.currentUtc + item.countdownSeconds * 1000;
            } else if (item.taskType == 1) {
                item.currentUtc = System.currentTimeMillis();
                item.nextUtc = toEpochMillisAt(item.countdownSeconds);
            } else if (item.taskType == 2) {
                item.currentUtc = System.currentTimeMillis();
                item.nextUtc = toEpochMillisAt(item.countdownSeconds);
            }

            Log.d(logTag, item.toString());

            BaseDevice baseDevice = CoreData.getInstance().idManager.getDevice(devId);

            if (baseDevice != null) {

                BasePacket.CommandPacket p;
                // A preset action is wrapped as a complete framed device command and becomes the
                // body of a timer command with the given timerId. With no action, item.timerId
                // selects the built-in fade: 1 gives the on sequence with onColorPreset, anything
                // else gives the off sequence with offColorPreset. That command carries timer id 1
                // or 2, not the generated timerId.
                if (pCmd != null) {
                    StandardSlave.RawAct kp =
                            buildDeviceTimerCommand(baseDevice, timerId, (byte) 0,
                                    pCmd,
                                    item.currentUtc,
                                    item.nextUtc,
                                    item.repeatPattern
                            );
                    p = StandardSlave.toPacket(baseDevice, kp);

                } else {
                    if (item.timerId == 1) {
                        p = StandardSlave.toPacket(baseDevice, buildCountdownCommand(item.countdownSeconds,
                                true, item.onColorPreset));
                    } else {
                        p = StandardSlave.toPacket(baseDevice, buildCountdownCommand(item.countdownSeconds,
                                false, item.offColorPreset));
                    }
                }

                // The response is created and locked before the session starts, and the wait
                // releases the lock for the callback. The calling thread blocks for up to 3000 ms.
                final TimerResponse tr = new TimerResponse();
                synchronized (tr) {

                    Logger.log("timer_ret", "session_started!");
                    baseDevice
                            .asyncSession(p,
                                    6,
                                    new TimerQueryCallback(this, tr));
                    try {
                        tr.wait(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return tr;
            }
            return null;
        }

        /**
         * Copies the item into a new TimerNode, with countdownSeconds stored as alarmTime. Nodes
         * that are not taskType 2 go into storedTimers under currentUtc, the key DeleteTimerTask
         * later removes. A taskType 2 node stores its colour preset in last and replaces any
         * earlier node of the same on or off kind for the device.
         */
        private void saveNode() {

            TimerNode node = new TimerNode();
            node.currUtc = item.currentUtc;
            node.nextUtc = item.nextUtc;
            node.repeatPattern = item.repeatPattern;
            node.taskId = item.taskId;
            node.taskType = item.taskType;
            node.timerId = item.timerId;
            node.timerName = item.taskName;
            node.alarmTime = item.countdownSeconds;
            node.devId = devId;
            node.isOn = item.isOn;

            if (item.taskType != 2) {
                CoreData.timerController.storedTimers.put(node.currUtc, node);
                Log.d("zxcv", "adding a node:" + node);
            } else {
                if (item.timerId == 1) {
                    node.last = item.onColorPreset;
                } else if (item.timerId == 2) {
                    node.last = item.offColorPreset;
                }

                // 删除老daynightmode就的id
                if (item.timerId == 1) {
                    if (CoreData.timerController.findOnNode(devId) != null) {
                        CoreData.timerController.removeOnNodes(devId);
                    }
                }

                if (item.timerId == 2) {
                    if (CoreData.timerController.findOffNode(devId) != null) {
                        CoreData.timerController.removeOffNodes(devId);
                    }
                }

                CoreData.timerController.dnTimers.put(node.currUtc, node);
            }
        }

        public void setCallback(ResultCallback pCallback) {
            callback = pCallback;
        }

        /**
         * Each attempt draws a fresh sequence id, so a retry never reuses the id of a failed
         * attempt. A taskType outside 2 needs presetContext(taskId) to return an action; task ids
         * outside 0 to 9 make it null, and the task only logs an error.
         */
        @Override
        public void run() {
            StandardSlave.BaseAct at;

            if (item.taskType != 2) {
                at = presetContext(item.taskId);
            } else {
                at = null;
            }

            if (at != null || item.taskType == 2) {

                boolean cmdSuccess = false;
                int retryCount = 0;
                short timerId = 0;

                TimerResponse tr = null;

                while (!cmdSuccess) {

                    if (retryCount > MAX_RETRIES) {
                        UiHelper.showToast(R.string.alert_add_timer_task_failed, true);
                        break;
                    }

                    timerId = IdGenerator.nextSeq();
                    tr = sendTimerCommand(at, timerId);

                    // device not found
                    if (tr == null) {
                        if (callback != null) {
                            callback.onResult(-100);
                        }
                        return;
                    }

                    Logger.log(logTag, "error code:" + tr.errCode);

                    // Failures other than 0, 3 and 5 (including -100 for no reply) increment
                    // `retryCount`. After six such failures, no further command is sent. The
                    // toast is shown and the loop exits, and the code after the loop reports the
                    // last failed reply's errCode.
                    if (retryCount <= MAX_RETRIES) {

                        switch (tr.errCode) {

                            case 0: {
                                cmdSuccess = true;
                                break;
                            }
                            // Code 5 ends the loop after the toast but is not success. The check
                            // after the loop then reports 5 (or -1) and no node is saved.
                            case 5: {
                                UiHelper.showToast(R.string.alert_timer_id_full, true);
                                cmdSuccess = true;
                                break;
                            }
                            // With a callback set, code 3 is reported at once and run returns.
                            // Without one, it counts as a failed attempt and the loop retries.
                            case 3: {
                                retryCount++;
                                if (callback != null) {
                                    callback.onResult(tr.errCode);
                                    cmdSuccess = true;
                                    return;
                                }
                                break;
                            }
                            default: {
                                retryCount++;
                                break;
                            }
                        }
                    } else {
                        UiHelper.showToast(R.string.alert_add_timer_task_failed, true);
                        break;
                    }
                }

                // tr is set here because the first pass through the loop always sends. Any nonzero
                // code is reported without saving a node.
                if (tr.errCode != 0) {
                    if (callback != null) {

                        if (tr.command == 9) {
                            callback.onResult(-1);
                        } else {

                            callback.onResult(tr.errCode);
                        }
                    }
                    return;
                }

                // A taskType 2 item keeps timerId 1 or 2, the value findOnNode and findOffNode
                // match on. Other items take the id the device accepted, so a later delete
                // addresses the right timer.
                if (item.taskType != 2)
                    item.timerId = timerId;
                item.isOn = true;

                saveNode();
                if (callback != null) {
                    if (tr.command == 9) {
                        callback.onResult(-1);
                    } else {

                        callback.onResult(tr.errCode);
                    }
                }
            } else {
                Log.e(logTag, "performCountdownTask no context for taskid:" + item.taskId);
            }
        }
    }

    /**
     * Deletes timer item.timerId on device devId and updates the local record. The result goes to
     * onDeleted.
     */
    public static class DeleteTimerTask implements Runnable {

        /**
         * removedNode is non-null only when the reply code is 0 or 7, the reply command is not 9,
         * the item is not taskType 2, and storedTimers held a node under item.currentUtc.
         */
        public interface DeleteCallback {
            void onDeleted(int timerErrCode, TimerNode removedNode);
        }

        private DeleteCallback callback;

        private CountdownItem item;

        private UniId devId;

        public DeleteTimerTask(UniId pDevId, CountdownItem pTimerItem) {
            devId = pDevId;
            item = pTimerItem;
        }

        /**
         * Returns null when devId is null or the device is missing or is not a StandardSlave,
         * since instanceof is false for null. Otherwise it returns the response after waiting up
         * to 3000 ms, with errCode still -100 if nothing filled it.
         */
        private TimerResponse sendDeleteAndGetResult() {

            if (devId == null) {
                Log.e(logTag, "performDelAndGetResult devid is null!");
                return null;
            }

            BaseDevice baseDevice = CoreData.getInstance().idManager.getDevice(devId);

            if (baseDevice instanceof StandardSlave) {

                StandardSlave slave = (StandardSlave) baseDevice;
                BasePacket.CommandPacket p = StandardSlave.toPacket(baseDevice, buildDeleteCommand(item.timerId));

                final TimerResponse tr = new TimerResponse();
                synchronized (tr) {

                    slave.asyncSession(p,
                            6,
                            new TimerResultCallback(this, tr));
                    try {
                        tr.wait(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return tr;
                }
            } else {
                Log.e(logTag, "del task failed, device not found, item :" + item);
            }

            return null;
        }

        public void setCallback(DeleteCallback pCallback) {
            callback = pCallback;
        }

        @Override
        public void run() {

            TimerResponse tr = sendDeleteAndGetResult();
            if (tr != null) {
                TimerNode node = null;

                // Codes 0 and 7 are both treated as the timer being gone from the device.
                if (tr.errCode == 0 || tr.errCode == 7) {

                    // Day-night nodes stay in dnTimers and are only marked off, so a later add or
                    // sync can turn them back on. The callback always gets a null node here.
                    if (item.taskType == 2) {
                        TimerNode n = null;

                        if (devId != null) {
                            switch (item.timerId) {
                                case 1:
                                    n = CoreData.timerController.findOnNode(devId);
                                    break;
                                case 2:
                                    n = CoreData.timerController.findOffNode(devId);
                                    break;
                            }
                        }

                        if (n != null) {
                            n.isOn = false;
                        }

                        if (callback != null) {

                            if (tr.command == 9) {
                                callback.onDeleted(-1, null);
                            } else {
                                callback.onDeleted(tr.errCode, null);
                            }
                        }
                        return;
                    } else {
                        // The removal key must equal the item's currentUtc. On a miss, every
                        // stored key is logged for comparison and node stays null.
                        node = (TimerNode) CoreData.timerController.storedTimers.remove(item.currentUtc);
                        if (node != null)
                            Log.d("zxcv", "removed node:" + node);
                        else {

                            Log.d("zxcv", "node not found! , trying to remove:" +
                                    item.currentUtc + ", timers size:" +
                                    CoreData.timerController.storedTimers.size());
                            Iterator iter = CoreData.timerController.storedTimers.keySet().iterator();
                            while (iter.hasNext()) {
                                Log.d("zxcv", "containing a key:" + ((Long) iter.next()).longValue());
                            }
                        }
                    }
                }

                if (callback != null) {
                    if (tr.command == 9) {
                        callback.onDeleted(-1, null);

                    } else {
                        callback.onDeleted(tr.errCode, node);
                    }
                }
            } else {
                // No response object means the device could not be addressed, which is reported as
                // -100.
                if (callback != null)
                    callback.onDeleted(-100, null);
            }
        }
    }

    // 最终送出给设备之前，为最终的序列
    public static class ColorSequence implements BufferProcessor.FieldCodec {

        /**
         * The command type 6 and version 3 are fixed. flags 0x40 is sent unchanged, and count is
         * recomputed from steps on every encode.
         */
        private final short cmdType = 6;
        private byte version = 3;
        private short sessionId;
        private byte flags = 0x40;
        private byte count = 0;
        private short mode;
        private ArrayList<ColorStep> steps = new ArrayList<>();

        public ColorSequence() {

            // The session id is taken once at construction, so encoding the same sequence again
            // reuses it.
            sessionId = BaseDevice.nextSendId();
        }

        /**
         * Writes sessionId, cmdType, a two-byte slot, version, flags, the step count and each
         * 7-byte step. It then rewinds to the slot and overwrites it with 0xff00 OR (size - 6), so
         * mode's own value is never sent. For 3 steps: 9 header bytes + 21 = 30 bytes, 30 - 6 = 24
         * = 0x18, slot 0xff18, and 30 is returned. count is cast to a byte.
         */
        @Override
        public int encode(byte[] buff, int offset) {

            BufferProcessor writer = new BufferProcessor(buff, offset);
            int pktStart = writer.getWritePos();

            writer.writeShort(sessionId);
            writer.writeShort(cmdType);
            int infoNode = writer.getWritePos();
            writer.writeShort(mode);
            writer.writeByte(version);
            writer.writeByte(flags);
            count = (byte) steps.size();
            writer.writeByte(count);
            for (ColorStep step : steps) {
                writer.writeField(step);
            }
            int pktSize = writer.getWritePos() - pktStart;
            writer.setWritePos(infoNode);
            writer.writeShort((short) (0xff00 | (pktSize - 6)));
            return pktSize;
        }

        /**
         * Reads nothing and reports zero bytes consumed.
         */
        @Override
        public int decode(byte[] buff, int offset) {
            return 0;
        }

        public void addStep(ColorStep colorStep) {
            steps.add(colorStep);
        }
    }

    // 在生成设备要求的色彩序列之前，中间使用的序列
    public static class ColorStep implements BufferProcessor.FieldCodec {

        private int r1;
        private int g1;
        private int r2;
        private int g2;
        private int duration;
        private int offset;

        /**
         * The parameter order is r1, r2, g1, g2, not r1, g1, r2, g2. So new ColorStep(0, 255, 0,
         * 0, ...) moves r from 0 to 255 while g stays at 0.
         */
        public ColorStep(int pR1, int pR2, int pG1, int pG2, int pDuration, int pOffset) {
            r1 = pR1;
            g1 = pG1;
            r2 = pR2;
            g2 = pG2;
            duration = pDuration;
            offset = pOffset;
        }

        /**
         * The field offset is shadowed by the buffer offset parameter; this.offset feeds the ratio
         * byte. speed is duration*1000/(255*diff), clamped to 1..255, where diff is the larger
         * channel change. For duration 105 and diff 255: 105000/65025 = 1. Only the end values r2
         * and g2 are written, so the start values only affect speed.
         */
        @Override
        public int encode(byte[] buff, int offset) {
            int diff = Math.max(Math.abs(r1 - r2), Math.abs(g1 - g2));
            int speed = duration * 1000 / (255 * diff);
            if (speed > 255) {
                speed = 255;
            }
            if (speed == 0) {
                speed = 0x1;
            }
            // The ratio is this.offset*1000/10200, capped at 255. Every step built here has offset
            // 0, which gives 0.
            int newRatio = this.offset * 1000 / (10200);

            if (newRatio > 255) {
                newRatio = 255;
            }

            BufferProcessor writer = new BufferProcessor(buff, offset);
            int fieldStart = writer.getWritePos();

            writer.writeByte((byte) speed);
            writer.writeByte((byte) newRatio);
            writer.writeByte((byte) 0x01);
            writer.writeByte((byte) 0x01);
            writer.writeByte((byte) 0x01);
            writer.writeByte((byte) r2);
            writer.writeByte((byte) g2);

            return writer.getWritePos() - fieldStart;
        }

        @Override
        public int decode(byte[] buff, int offset) {
            return 0;
        }
    }

    // region helpers
    public static StandardSlave.RawAct buildCountdownCommand(long pCountDown, boolean pIsOn, int pColor) {
        long curUTC = System.currentTimeMillis();
        long nextUTC = toEpochMillisAt(pCountDown);

        return buildTimerCommand(
                (short) (pIsOn ? 0x01 : 0x02),
                (byte) 0x00,
                pIsOn ? buildOnSequence(pColor) : buildOffSequence(pColor),
                curUTC,
                nextUTC,
                (byte) 0xff);
    }

    /**
     * Packs the values through a temporary TimerNode's toCommand: header value timerId, times in
     * seconds, a weekday byte, repeatPattern and pCmd as body. This sits inside a KindedPacket
     * whose kind is timerType.
     */
    public static StandardSlave.RawAct buildTimerCommand(
            short timerId, byte timerType, BufferProcessor.FieldCodec pCmd, long currUTC, long nextUTC, byte repeatPattern) {

        StandardSlave.RawAct at = new StandardSlave.RawAct();
        at.packet = new BasePacket.CommandPacket.KindedPacket();

        TimerNode node = new TimerNode();
        node.currUtc = currUTC;
        node.nextUtc = nextUTC;
        node.timerId = timerId;
        node.repeatPattern = repeatPattern;
        node.command = pCmd;

        BasePacket.CommandPacket.IntTaggedPacket.BodyPacket tp = node.toCommand();
        at.packet.kind = timerType;
        at.packet.content = tp;

        return at;
    }

    /**
     * The device action is turned into a packet for this slave and framed with a header for the
     * slave's protocol version. MessageEncoder then carries it as the timer command's body.
     */
    public static StandardSlave.RawAct buildDeviceTimerCommand(BaseDevice slave, short timerId, byte timerType,
                                                               StandardSlave.BaseAct pCmd, long currUTC, long nextUTC, byte repeatPattern) {

        BasePacket.CommandPacket cp = StandardSlave.toPacket(slave, pCmd);
        BasePacket.FramedPacket fp = BaseDevice.createProtocolHeader(cp, 6, slave.getProtocolVersion());
        return buildTimerCommand(timerId, timerType, new MessageEncoder(fp), currUTC, nextUTC, repeatPattern);
    }

    /**
     * Three steps ending at (r, g) = (255, 0), (255, 255) and (0, 0), lasting 35, 15 and 10 times
     * preset. Preset 3 gives 105, 45 and 30.
     */
    private static BufferProcessor.FieldCodec buildOnSequence(int preset) {
        ColorSequence seq = new ColorSequence();
        seq.addStep(new ColorStep(0, 255, 0, 0, 35 * preset, 0));
        seq.addStep(new ColorStep(255, 255, 0, 255, 15 * preset, 0));
        seq.addStep(new ColorStep(255, 0, 255, 0, 10 * preset, 0));
        return seq;
    }

    /**
     * Three steps ending at (r, g) = (0, 255), (255, 0) and (0, 0), lasting 10, 15 and 35 times
     * preset, the on sequence's durations reversed.
     */
    private static BufferProcessor.FieldCodec buildOffSequence(int preset) {
        ColorSequence seq = new ColorSequence();
        seq.addStep(new ColorStep(0, 0, 0, 255, 10 * preset, 0));
        seq.addStep(new ColorStep(0, 255, 255, 0, 15 * preset, 0));
        seq.addStep(new ColorStep(255, 0, 0, 0, 35 * preset, 0));
        return seq;
    }

    /**
     * Kind 0x03 with an empty body. TimerResponse.decode handles operation 0x03 by reading a count
     * byte and that many shorts.
     */
    public static StandardSlave.RawAct buildReadAllCommand() {
        StandardSlave.RawAct at = new StandardSlave.RawAct();
        at.packet = new BasePacket.CommandPacket.KindedPacket();
        at.packet.kind = 0x03;
        at.packet.content = new NullEncoder();
        return at;
    }

    /**
     * Linear scan returning the first taskType 2 node of the device with timerId 1, or null.
     * HashMap order is undefined, so if several match, any one may come back.
     */
    public TimerNode findOnNode(UniId pDevId) {

        Set keys = dnTimers.keySet();

        for (Object k : keys) {

            TimerNode node = (TimerNode) dnTimers.get((Long) k);
            if (node.devId.equals(pDevId) && node.timerId == 0x01) {

                return node;
            }
        }

        return null;
    }

    /**
     * Keys are gathered first and removed afterwards, because removing from dnTimers while
     * iterating its key set would throw ConcurrentModificationException. Every timerId 1 node of
     * the device is removed.
     */
    public synchronized void removeOnNodes(UniId pDevId) {

        Set keys = dnTimers.keySet();
        ArrayList<Long> removeKeys = new ArrayList<>();

        for (Object k : keys) {

            TimerNode node = (TimerNode) dnTimers.get((Long) k);

            if (node.devId.equals(pDevId) && node.timerId == 0x01) {

                removeKeys.add(((Long) k).longValue());
            }
        }

        for (long k : removeKeys) {
            dnTimers.remove(k);
        }

    }

    /**
     * Same two-step removal as removeOnNodes, for timerId 2 nodes.
     */
    public synchronized void removeOffNodes(UniId pDevId) {

        Set keys = dnTimers.keySet();
        ArrayList<Long> removeKeys = new ArrayList<>();

        for (Object k : keys) {

            TimerNode node = (TimerNode) dnTimers.get((Long) k);

            if (node.devId.equals(pDevId) && node.timerId == 0x02) {

                removeKeys.add(((Long) k).longValue());
            }
        }

        for (long k : removeKeys) {
            dnTimers.remove(k);
        }

    }

    /**
     * Same scan as findOnNode, matching timerId 2.
     */
    public TimerNode findOffNode(UniId pDevId) {

        Set keys = dnTimers.keySet();

        for (Object k : keys) {

            TimerNode node = (TimerNode) dnTimers.get((Long) k);
            if (node.devId.equals(pDevId) && node.timerId == 0x02) {

                return node;
            }
        }

        return null;
    }

    /**
     * The first pass ensures a day-on or day-off node exists and is on for each device whose
     * synced ids contain 1 or 2. The second pass sets each stored timer's isOn to whether the
     * device reported its timerId. Example: with syncedDays {dev: [1, 0x2A]}, a stored 0x2A node
     * turns on and a stored 0x30 node turns off. Stored timers of devices absent from syncedDays
     * keep their flag.
     */
    public synchronized void checkSyncedData() {
        if (syncedDays.isEmpty()) {
            Logger.log("checkSyncedDataAgaintsStoredData", "no data already synced!");
        } else {

            for (Object k : syncedDays.keySet()) {

                UniId id = (UniId) k;
                ArrayList<Short> ids = (ArrayList<Short>) syncedDays.get(k);
                TimerNode dayOnNode = null;
                // The cast to short is needed: contains(1) would box to Integer, which never
                // equals a Short element.
                if (ids.contains((short) 0x01)) {
                    dayOnNode = findOnNode(id);
                    if (dayOnNode != null) {

                        dayOnNode.isOn = true;

                    } else {
                        dayOnNode = new TimerNode();
                        dayOnNode.devId = id;
                        dayOnNode.timerId = 0x01;
                        dayOnNode.isOn = true;
                        // Synthesised day-on and day-off nodes use the current millis, moved
                        // forward past any key already in use. This way, puts in the same
                        // millisecond do not overwrite each other.
                        dnTimers.put(nextFreeDnKey(), dayOnNode);
                    }
                }
                TimerNode dayOffNode = null;
                if (ids.contains((short) 0x02)) {
                    dayOffNode = findOffNode(id);
                    if (dayOffNode != null) {

                        dayOffNode.isOn = true;

                    } else {
                        dayOffNode = new TimerNode();
                        dayOffNode.devId = id;
                        dayOffNode.timerId = 0x02;
                        dayOffNode.isOn = true;
                        dnTimers.put(nextFreeDnKey(), dayOffNode);
                    }
                }
            }

            if (storedTimers.isEmpty()) {

                Logger.log("checkSyncedDataAgaintsStoredData", "no timer data stored!");
            } else {

                Set keys = storedTimers.keySet();
                Logger.log("checkSyncedDataAgaintsStoredData", ">>> start dumping stored nodes");
                for (Object k : keys) {
                    TimerNode node = (TimerNode) storedTimers.get((Long) k);

                    Logger.log("checkSyncedDataAgaintsStoredData", ">> start dumping one node");
                    Logger.log("checkSyncedDataAgaintsStoredData", node.toString());

                    if (syncedDays.containsKey(node.devId)) {

                        Logger.log("checkSyncedDataAgaintsStoredData",
                                "found a stored timer belongs to device : " + node.devId.toString());
                        ArrayList<Short> ids = (ArrayList<Short>) syncedDays.get(node.devId);

                        // node.timerId is a short, so it boxes to Short and compares with the list
                        // elements by value.
                        if (ids.contains(node.timerId)) {

                            Logger.log("checkSyncedDataAgaintsStoredData", "found id in synced data");

                            if (!node.isOn) {
                                Logger.log("checkSyncedDataAgaintsStoredData",
                                        "timer should be on , but it is off , set it to on");
                                node.isOn = true;
                            }
                        } else {

                            Logger.log("checkSyncedDataAgaintsStoredData", "id not found in synced data");
                            if (node.isOn) {

                                Logger.log("checkSyncedDataAgaintsStoredData",
                                        "timer should be off , but it is on , set it to off");
                                node.isOn = false;
                            }
                        }

                        if (ids.contains((short) 0x01)) {
                            TimerNode dayOnNode = findOnNode(node.devId);
                            if (dayOnNode != null) {

                                dayOnNode.isOn = true;

                                Logger.log("checkSyncedDataAgaintsStoredData",
                                        "already contains day on node! node:" + dayOnNode);


                            } else {
                                dayOnNode = new TimerNode();
                                dayOnNode.devId = node.devId;
                                dayOnNode.timerId = 0x01;
                                dayOnNode.isOn = true;
                                dnTimers.put((Long) k, dayOnNode);

                            }
                        }

                        if (ids.contains((short) 0x02)) {
                            TimerNode dayOffNode = findOffNode(node.devId);
                            if (dayOffNode != null) {

                                dayOffNode.isOn = true;

                                Logger.log("checkSyncedDataAgaintsStoredData",
                                        "already contains day on node! node:" + dayOffNode);

                            } else {
                                dayOffNode = new TimerNode();
                                dayOffNode.devId = node.devId;
                                dayOffNode.timerId = 0x02;
                                dayOffNode.isOn = true;
                                dnTimers.put((Long) k, dayOffNode);

                            }
                        }

                        if (ids.contains((short) 0x02)) {
                            TimerNode dayOffNode = findOffNode(node.devId);
                            if (dayOffNode != null) {

                                dayOffNode.isOn = true;
                            }
                        }

                    } else {
                        Logger.log("checkSyncedDataAgaintsStoredData", "device not found in synced data");
                    }

                    Logger.log("checkSyncedDataAgaintsStoredData", ">> end dumping one node");
                }

                Logger.log("checkSyncedDataAgaintsStoredData", ">>> end dumping stored nodes");
            }
        }
    }

    /**
     * Starts at the current millis and steps past used keys. With now at 5000 and keys 5000 and
     * 5001 present, it returns 5002.
     */
    private long nextFreeDnKey() {
        long key = System.currentTimeMillis();
        while (dnTimers.containsKey(key)) {
            key++;
        }
        return key;
    }

    /**
     * Kind 0x02 with the timer id as a single short body.
     */
    public static StandardSlave.RawAct buildDeleteCommand(short timerId) {
        StandardSlave.RawAct at = new StandardSlave.RawAct();
        at.packet = new BasePacket.CommandPacket.KindedPacket();
        at.packet.kind = 0x02;
        at.packet.content = new ShortFieldEncoder(timerId);
        return at;
    }

    /**
     * Preset ids 0 and 1 give a fixed colour of (255, 255, 255) and (0, 0, 0). Ids 2 to 6 use
     * breath tables of the same index, and ids 7 to 9 use tables 9 to 11. Any other id gives null,
     * which AddTimerTask treats as having no action. The numbering matches getPresetName.
     */
    public static StandardSlave.BaseAct presetContext(int presetId) {

        StandardSlave.BaseAct at = null;
        switch (presetId) {

            case 0: {
                at = new StandardSlave.RGBCWContext(new Util.UIColor(255, 255, 255));
                break;
            }
            case 1: {
                at = new StandardSlave.RGBCWContext(new Util.UIColor(0, 0, 0));
                break;
            }
            case 2: {
                at = StandardSlave.RGBCWContext.fromRows(UIConfig.breathTables[2]);
                break;
            }

            case 3: {
                at = StandardSlave.RGBCWContext.fromRows(UIConfig.breathTables[3]);
                break;
            }

            case 4: {
                at = StandardSlave.RGBCWContext.fromRows(UIConfig.breathTables[4]);
                break;
            }

            case 5: {
                at = StandardSlave.RGBCWContext.fromRows(UIConfig.breathTables[5]);
                break;
            }
            case 6: {
                at = StandardSlave.RGBCWContext.fromRows(UIConfig.breathTables[6]);
                break;
            }
            case 7: {
                at = StandardSlave.RGBCWContext.fromRows(UIConfig.breathTables[9]);
                break;
            }
            case 8: {
                at = StandardSlave.RGBCWContext.fromRows(UIConfig.breathTables[10]);
                break;
            }
            case 9: {
                at = StandardSlave.RGBCWContext.fromRows(UIConfig.breathTables[11]);
                break;
            }
        }
        return at;
    }

    /**
     * Returns an empty string for ids outside 0 to 9. pAc must be non-null.
     */
    public static String getPresetName(int id, Activity pAc) {
        Resources res = pAc.getResources();
        String desc = "";

        switch (id) {
            case 0:
                desc = res.getString(R.string.on);
                break;
            case 1:
                desc = res.getString(R.string.off);
                break;
            case 2:
                desc = res.getString(R.string.breath_heartbeat);
                break;

            case 3:
                desc = res.getString(R.string.breath_heartbeat_rs);
                break;

            case 4:
                desc = res.getString(R.string.breath_heartbeat_gs);
                break;

            case 5:
                desc = res.getString(R.string.breath_heartbeat_bs);
                break;

            case 6:
                desc = res.getString(R.string.breath_alarm);
                break;
            case 7:
                desc = res.getString(R.string.breath_green_feel);
                break;
            case 8:
                desc = res.getString(R.string.breath_sunset);
                break;
            case 9:
                desc = res.getString(R.string.breath_purple_love);
                break;
        }

        return desc;
    }

    /**
     * seconds is a target second of the local day. A target later than now falls today; the same
     * second or an earlier one falls tomorrow. Example: at 10:00:00 (36000), target 25200 gives
     * -10800 + 86400 = 75600 s from now. A target equal to the current second lands 24 hours
     * ahead.
     */
    public static long toEpochMillisAt(long seconds) {

        Calendar c = Calendar.getInstance();

        long currHMSeconds =
                c.get(Calendar.HOUR_OF_DAY) * 3600 +
                        c.get(Calendar.MINUTE) * 60 +
                        c.get(Calendar.SECOND);

        long currMillis = System.currentTimeMillis();
        long deltaSeconds = seconds - currHMSeconds;
        if (deltaSeconds > 0) {
            return currMillis + deltaSeconds * 1000;
        } else {
            return currMillis + (deltaSeconds + 3600 * 24) * 1000;
        }
    }

    /**
     * Counts hours and minutes only, dropping seconds, so 07:30:45 gives 27000.
     */
    public static long secondsOfDay() {

        Calendar target = Calendar.getInstance();

        long seconds = 0;
        seconds += target.get(Calendar.HOUR_OF_DAY) * 3600;
        seconds += target.get(Calendar.MINUTE) * 60;
        return seconds;
    }

    /**
     * Hours are not wrapped at 24 and leftover seconds are dropped: 3725 gives "01:02" and 90000
     * gives "25:00".
     */
    public static String formatHm(long second) {
        long minutes = (second / 60) % 60;
        long hours = second / 3600;

        String minText = String.format(Locale.getDefault(), "%02d", minutes);
        String hourText = String.format(Locale.getDefault(), "%02d", hours);

        return hourText + ":" + minText;
    }

    /**
     * 3725 gives "01:02:05". Hours are not wrapped at 24.
     */
    public static String formatHms(long second) {

        long s = second % 60;
        long m = second / 60 % 60;
        long h = second / 3600;

        String sText = String.format(Locale.getDefault(), "%02d", s);
        String mText = String.format(Locale.getDefault(), "%02d", m);
        String hText = String.format(Locale.getDefault(), "%02d", h);

        return new StringBuilder()
                .append(hText).append(":")
                .append(mText).append(":")
                .append(sText).toString();

    }

    // endregion

    public static class CountdownItem {
        public String taskName = "";
        public String timeText = "00:00:00";
        public short timerId = 0;
        public int taskId = -1;
        /**
         * 0 counts down from now, 1 fires at a time of day, and 2 is a day-on or day-off entry
         * kept in dnTimers; -1 matches none of these.
         */
        public int taskType = -1;
        /**
         * Seconds to count down for taskType 0, and a second of the day for types 1 and 2.
         */
        public long countdownSeconds = 0;
        public long currentUtc = 0;
        public long nextUtc = 0;
        public UniId devId = null;
        public String deviceName = null;
        public String dayText = null;
        public boolean isOn = false;
        public boolean isFolded = true;
        public View view = null;
        public View itemView = null;
        public byte repeatPattern = 0;
        /**
         * Seconds of the day; formatHm renders 25200 as "07:00" and 75600 as "21:00".
         */
        public long defaultOnTime = 25200;
        public long defaultOffTime = 75600;
        /**
         * Multiplies the fade step durations in buildOnSequence and buildOffSequence; 3 makes the
         * on steps 105, 45 and 30.
         */
        public int onColorPreset = 3;
        public int offColorPreset = 3;

        /**
         * Detaches itemView only when its parent is a ViewGroup; any other parent leaves it in
         * place.
         */
        public void removeFromParent() {
            if (itemView != null) {
                ViewParent p = itemView.getParent();
                if (p != null) {

                    if (p instanceof ViewGroup) {
                        ((ViewGroup) p).removeView(itemView);
                    }
                }
            }
        }

        /**
         * For taskType 0, the countdown is derived from the stored times: 1,000,000 to 1,090,000
         * gives 90 s and "00:01:30". Type 1 uses alarmTime; other types keep the item's previous
         * countdownSeconds and timeText. devId and deviceName are set only if the device is still
         * registered. CoreData.activity must be non-null for getPresetName.
         */
        public void loadFrom(TimerNode pNode) {
            currentUtc = pNode.currUtc;
            nextUtc = pNode.nextUtc;
            repeatPattern = pNode.repeatPattern;
            taskType = pNode.taskType;
            taskId = pNode.taskId;
            taskName = pNode.timerName;
            timerId = pNode.timerId;

            switch (taskType) {
                case 0: {
                    countdownSeconds = (pNode.nextUtc - pNode.currUtc) / 1000;
                    timeText = TimerController.formatHms(countdownSeconds);
                    break;
                }

                case 1: {
                    timeText = TimerController.formatHms(pNode.alarmTime);
                    countdownSeconds = pNode.alarmTime;
                    break;
                }
            }

            dayText = TimerController.getPresetName(taskId, CoreData.activity);
            isOn = pNode.isOn;
            isFolded = pNode.showDetails;

            BaseDevice baseDevice = CoreData.getInstance().idManager.getDevice(pNode.devId);
            if (baseDevice != null) {
                devId = baseDevice.getId();
                deviceName = baseDevice.getName();
            }


            baseDevice = CoreData.getInstance().idManager.getDevice(pNode.devId);
            if (baseDevice != null) {
                deviceName = baseDevice.getName();
            } else {
                Log.e(logTag, "TimerCountdownItem.from : base device not found!");
            }
        }

        /**
         * timerId is shown as four hex digits, so id 1 prints as 0001.
         */
        @Override
        public String toString() {
            String format = "taskName:" + taskName +
                    ",time:" + timeText +
                    ",taskId:" + taskId +
                    "timerId" + String.format("%04X", timerId) +
                    ",taskType:" + taskType +
                    ",countdown time:" + countdownSeconds +
                    ",isOn:" + isOn +
                    ",isFolded:" + isFolded +
                    ",cur:" + currentUtc +
                    ",nex:" + nextUtc +
                    " code:" + hashCode();

            return format;
        }
    }

    /**
     * save and restore cover neither command nor status; command is only set on the temporary node
     * in buildTimerCommand.
     */
    public static class TimerNode implements ISaveRestore {
        public short timerId;
        public long currUtc;
        public long nextUtc;
        public byte repeatPattern;
        public int taskId;
        public int taskType;
        public String timerName = "";
        public BufferProcessor.FieldCodec command;
        public UniId devId = new UniId(0);
        public long alarmTime;
        public int last = 0;
        public boolean isOn = false;
        public boolean showDetails = false;
        public int position = 0;
        public int status;

        /**
         * Times are sent as whole seconds cast to int. The weekday byte maps Calendar's SUNDAY = 1
         * .. SATURDAY = 7 to Monday = 1 .. Sunday = 7: Sunday becomes 7 and Monday becomes 1.
         */
        public BasePacket.CommandPacket.IntTaggedPacket.BodyPacket toCommand() {
            BasePacket.CommandPacket.IntTaggedPacket.BodyPacket gp =
                    new BasePacket.CommandPacket.IntTaggedPacket.BodyPacket();
            gp.intA = (int) (currUtc / 1000);
            gp.intB = (int) (nextUtc / 1000);
            gp.byteA = (byte) (Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
            if (gp.byteA == 1) {
                gp.byteA = 7;
            } else {
                gp.byteA--;
            }
            gp.header.value = timerId;
            gp.byteB = repeatPattern;
            gp.body = command;
            return gp;
        }

        /**
         * The key strings, including "currUTC" and "devid", must match those in restore exactly,
         * or values restore to their defaults.
         */
        @Override
        public void save(Map pStorage) {
            ISRUtil.saveShort(timerId, "timerId", pStorage);
            ISRUtil.saveLong(currUtc, "currUTC", pStorage);
            ISRUtil.saveLong(nextUtc, "nextUTC", pStorage);
            ISRUtil.saveByte(repeatPattern, "repeatPattern", pStorage);
            ISRUtil.saveObject(timerName, "timerName", pStorage);
            ISRUtil.saveInteger(taskId, "taskId", pStorage);
            ISRUtil.saveInteger(taskType, "taskType", pStorage);
            ISRUtil.saveObject(devId, "devid", pStorage);
            ISRUtil.saveLong(alarmTime, "alarmTime", pStorage);
            ISRUtil.saveInteger(last, "last", pStorage);
            ISRUtil.saveBoolean(isOn, "isOn", pStorage);
            ISRUtil.saveBoolean(showDetails, "showDetails", pStorage);
            ISRUtil.saveInteger(position, "position", pStorage);

            Log.d(logTag, getClass().getSimpleName() + ":saveClass");
        }

        @Override
        public Object restore(Map pStorage) {
            timerId = ISRUtil.restoreShort(timerId, "timerId", pStorage);
            currUtc = ISRUtil.restoreLong(currUtc, "currUTC", pStorage);
            nextUtc = ISRUtil.restoreLong(nextUtc, "nextUTC", pStorage);
            repeatPattern = ISRUtil.restoreByte(repeatPattern, "repeatPattern", pStorage);
            timerName = (String) ISRUtil.restoreObject(timerName, "timerName", pStorage);
            taskId = ISRUtil.restoreInteger(taskId, "taskId", pStorage);
            taskType = ISRUtil.restoreInteger(taskType, "taskType", pStorage);
            devId = (UniId) ISRUtil.restoreObject(devId, "devid", pStorage);
            alarmTime = ISRUtil.restoreLong(alarmTime, "alarmTime", pStorage);
            last = ISRUtil.restoreInteger(last, "last", pStorage);
            isOn = ISRUtil.restoreBoolean(isOn, "isOn", pStorage);
            showDetails = ISRUtil.restoreBoolean(showDetails, "showDetails", pStorage);
            position = ISRUtil.restoreInteger(position, "position", pStorage);

            Log.d(logTag, "called!, timerName:" + timerName);

            return this;
        }

        @Override
        public String toString() {

            return "timer id:" + String.format("%04X", timerId) +
                    ", curUTC:" + currUtc +
                    ", nextUTC:" + nextUtc +
                    ", repeat:" + String.format("%x", repeatPattern) +
                    ", timerName:" + timerName +
                    ", taskId:" + taskId +
                    ", taskType:" + taskType +
                    ", devid:" + devId.toString() +
                    ", isOn:" + isOn +
                    ", alarmTime:" + alarmTime +
                    ", last:" + last +
                    ", isFolded:" + showDetails;
        }
    }


    /**
     * errCode starts at -100 and keeps it when nothing is decoded or the reply is not a control
     * response; the tasks report that value as their no-reply failure. Only decode is implemented.
     */
    public static class TimerResponse implements BufferProcessor.FieldCodec {

        public short command = 0x0000;
        public byte errCode = -100;
        public byte timerCommand = 0x00;
        public short length = 0;
        public byte operation = 0;
        public short sessionId = 0;
        public BufferProcessor.FieldCodec payload = null;

        @Override
        public int encode(byte[] buff, int offset) {
            return 0;
        }

        /**
         * Layout: sessionId, command (must be 0x0007), length, errCode, timerCommand (must be
         * 0x01), then operation. Parsing stops early when either check fails, with the fields read
         * so far kept.
         */
        @Override
        public int decode(byte[] buff, int offset) {
            BufferProcessor reader = new BufferProcessor(buff, offset);
            int packetStart = reader.getReadPos();
            sessionId = reader.readShort((short) 0);
            command = reader.readShort((short) 0);

            if (command != 0x0007) {
                Log.e(logTag, "TimerRet parse , cmd is not a response for control!");
                return reader.getReadPos() - packetStart;
            }

            length = reader.readShort((short) 0);
            errCode = reader.readByte();
            timerCommand = reader.readByte();

            if (timerCommand != 0x01) {
                Log.e(logTag, "TimerRet parse , we only parse timer commands!");
                return reader.getReadPos() - packetStart;
            }

            operation = reader.readByte();

            switch (operation) {

                // Codes 0, 3, 5 and 7 are expected for operation 0x04 and need no more bytes. Any
                // other code is only logged; errCode is still set for the caller.
                case 0x04: {

                    switch (errCode) {
                        case 0:
                        case 3:
                        case 5:
                        case 7: {
                            break;
                        }
                        default: {
                            Log.e(logTag, "op read one parse errcode not implemented! ,code:" + errCode);
                            break;
                        }
                    }

                    break;
                }

                case 0x03: {

                    // A successful read-all reply continues with a count byte and that many
                    // shorts, decoded into payload from the current read position.
                    if (errCode == 0) {
                        byte count = reader.readByte();
                        payload = new ShortArrayData(count);
                        payload.decode(buff, reader.getReadPos());
                    } else {
                        Log.e(logTag, "op read all error code :" + errCode);
                    }
                    break;
                }

            }

            return reader.getReadPos() - packetStart;
        }

        @Override
        public String toString() {

            return "sid:" + sessionId +
                    ",cmd:" + command +
                    ",len:" + length +
                    ",errCode:" + errCode +
                    ",timerCmd:" + timerCommand +
                    ",op:" + operation;
        }
    }

    /**
     * Holds a fixed number of shorts set at construction; decode fills exactly count values in the
     * byte order BufferProcessor reads.
     */
    public static class ShortArrayData implements BufferProcessor.FieldCodec {

        public int count;
        public short[] values;

        public ShortArrayData(int len) {
            count = len;
            values = new short[count];
        }

        @Override
        public int encode(byte[] buff, int offset) {
            return 0;
        }

        @Override
        public int decode(byte[] buff, int offset) {
            BufferProcessor reader = new BufferProcessor(buff, offset);
            int start = reader.getReadPos();
            for (int i = 0; i < count; ++i) {

                values[i] = reader.readShort((short) 0);
            }

            return (reader.getReadPos() - start);
        }
    }


}
