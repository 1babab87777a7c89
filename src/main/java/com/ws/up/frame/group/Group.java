/*
 * Holds a set of GroupCtrlItems and sends acts to all of them. sendBatch blocks until every item
 * has reported or 3 s have passed, while dispatchControl reports later through a shared completion
 * counter. Items are unique by UniId, and each add or remove adjusts per-bit reference counts over
 * 11 mask bits, from which partialMask and fullMask are rebuilt. A throttle gates sendItem and
 * sendAsync, giving code 7 when a call is refused. restore rebuilds the counts from the restored
 * items, because they are not saved.
 */
package com.ws.up.frame.group;

import android.util.Log;

import com.ws.up.base.comm.CommChannel;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.BaseDevice.SessionConfig;
import com.ws.up.frame.devices.slaves.SlaveMarker;
import com.ws.up.frame.devices.slaves.StandardSlave.ActResult;
import com.ws.up.frame.devices.slaves.StandardSlave.BaseAct;
import com.ws.utils.ByteUtil.Counter;
import com.ws.utils.CallbackDispatcher;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;


public class Group implements SlaveMarker, ISaveRestore {
    public static final String TAG = Group.class.getSimpleName();

    private static final String[] groupTypeNames = new String [] {
            "GROUP_TYPE_CTRL",
            "GROUP_TYPE_SAVED",
            "GROUP_TYPE_TASK",
            "MAX_GROUP_TYPE",
    };

    private String groupName = "DefaultGroup";
    private int groupId = 0;
    /**
     * Bit i is set when refCounts[i] equals the item count, that is, when every item's mask has
     * bit i.
     */
    private long fullMask = 0;
    private long partialMask = 0;
    /**
     * Per-bit count of items whose mask has that bit. Only bits 0 to 10 are counted, and higher
     * mask bits are ignored.
     */
    private int[] refCounts = new int[11];
    /**
     * Raw list of GroupCtrlItem. getItems hands out a shallow copy, so callers cannot change
     * membership through it.
     */
    private ArrayList items = new ArrayList();
    private int defaultGroupType = 0;
    public final CallbackDispatcher listeners = new CallbackDispatcher();
    /**
     * Shared by sendItem and sendAsync. When tryAcquire fails the send is skipped and 7 is
     * returned or reported.
     */
    Util.Throttle throttle = new Util.Throttle(120L);

    public Group() {}

    public Group(int id, String groupName) {
        groupId = id;
        this.groupName = groupName;
    }

    /**
     * Adjusts the per-bit reference counts by the given mask. A bit is set in
     * partialMask when any item uses it and in fullMask when all items use it.
     */
    private void updateCounts(long mask, boolean inc) {
        int maskBit;
        // These locals shadow the fields and start from zero, so a bit whose count fell to zero is
        // cleared from both masks.
        long fullMask = 0;
        long partialMask = 0;

        for (int i=0; i<11; i++) {
            maskBit = (int) ((mask >> i) & 1);
            // Only bits set in mask change. Example: removing an item with mask 0b101 lowers
            // refCounts[0] and refCounts[2] by one.
            refCounts[i] += maskBit * (inc? 1: -1);

            if (refCounts[i] > 0) {
                partialMask |= (1<<i);
                // Compared with getItemCount after the item list has already changed, so addItem
                // and removeItem update items before calling this. Example: with 3 items,
                // refCounts[2] of 3 sets bit 2 in both masks, while 1 sets it only in partialMask.
                if (refCounts[i] == getItemCount()) {
                    fullMask |= (1<<i);
                }
            }
        }

        this.fullMask = fullMask;
        this.partialMask = partialMask;
    }

    public int sendItem(BaseAct item) {
        // Returns 7 without sending when the throttle refuses. Otherwise it returns the result of
        // the blocking sendSingle.
        return throttle.tryAcquire()? sendSingle(item) : 7;
    }

    /**
     * Sends the acts to every item. Returns 4 for a null array, 0 when every item has replied with
     * success within 3 s, and 8 otherwise.
     */
    public int sendBatch(BaseAct[] items) {
        int result = 0;

        if (items != null) {
            // A fresh lock and condition per call, so concurrent batches never share a waiter.
            Lock lock = new ReentrantLock();
            Condition done = lock.newCondition ();
            // Both counters start at the item count. failure is decremented by each success, so it
            // ends at 0 only when every item succeeded.
            Counter remain = new Counter(this.items.size());
            Counter failure = new Counter(this.items.size());

            GroupSyncCallback recv = new GroupSyncCallback(this, lock, failure, remain, done);

            // Callbacks on other threads block on this lock until await releases it. Callbacks on
            // this thread pass, because the lock is reentrant.
            lock.lock();
            // GroupCtrlItem.send does nothing when the item's slave cannot be resolved. Such an
            // item never reports, so remain stays above 0 and the result is 8 after the wait.
            for (int i=0; i<this.items.size(); i++) {
                ((GroupCtrlItem) this.items.get(i)).send(items, recv);
            }

            try {
                // With no items, remain is 0, so there is no wait and the result is 0. await is
                // called once, not in a loop, so the counters are read as they stand when it
                // returns by signal or by timeout.
                if (remain.value != 0) done.await(3000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.i(TAG, "sendBatch() wait interrupted");
            }
            // Example: 3 items where 2 succeed and 1 reports an error leave remain 0 and failure
            // 1, so the result is 8.
            result = remain.value != 0 || failure.value !=0 ? 8 : 0;
            // Unlocking only after the counters are read means callbacks arriving late block until
            // this point.
            lock.unlock();

        } else {
            result = 4;
        }

        return result;
    }

    public int sendSingle(BaseAct command) {
        // Wraps one act in an array so it reaches every item through the blocking batch path.
        return sendBatch(new BaseAct[] {command});
    }

    /**
     * Linear search by UniId. Returns null for a null id or when nothing matches.
     */
    public GroupCtrlItem findItem(UniId id) {
        GroupCtrlItem item = null;

        if (id != null) {
            for (int i=0; i<items.size(); i++) {
                GroupCtrlItem info = (GroupCtrlItem) items.get(i);
                if (info.uniId.equals(id)) {
                    item = info;
                    break;
                }
            }
        }

        return item;
    }

    /**
     * Only items whose slave has a comm address with a connection in state 4 are compared.
     * Matching is on the address's toString against peeraddr, which is dereferenced once such an
     * item is found.
     */
    public GroupCtrlItem findItemByAddress(String peeraddr){
        GroupCtrlItem item = null;

        for(int i=0; i<items.size(); i++){
            GroupCtrlItem info = (GroupCtrlItem)items.get(i);
            if( null != info.getSlave() && null != info.getSlave().getCommAddr()){
                CommChannel conn = CoreData.getInstance().connManager.getConnectionInfo(info.getSlave().getCommAddr());

                if (conn != null && conn.getState() == 4) {
                    if(peeraddr.equals(info.getSlave().getCommAddr().toString())){
                        item = info;
                        break;
                    }
                }
            }
        }
        return item;
    }

    /**
     * An unknown id changes nothing. The group is returned for chaining.
     */
    public Group removeItem(UniId id) {
        GroupCtrlItem item = findItem(id);

        if (item != null) {
            items.remove(item);
            updateCounts(item.mask, false);
        }

        return this;
    }

    public Group addItem(GroupCtrlItem cmt) {
        // A null item or a duplicate UniId is skipped with a log entry, so each UniId appears at
        // most once and no mask is counted twice.
        if (cmt != null && !containsItem(cmt.uniId)) {
            Log.i(TAG, "Group " + groupId + " added a item: " + cmt);
            items.add(cmt);
            updateCounts(cmt.mask, true);
        } else {
            Log.i(TAG, "Group " + groupId + " skipped a item: " + cmt);
        }

        return this;
    }

    public String getName() {
        return groupName;
    }

    public int getId() {
        return groupId;
    }

    /**
     * Asynchronous, throttled send in NO_LOCK session mode. When the throttle refuses, recv gets 7
     * and nothing is sent.
     */
    public void sendAsync(final BaseAct cmd, final ActResult recv) {
        if (throttle.tryAcquire()) {
            sendWithMode(cmd, recv, SessionConfig.NO_LOCK);
        } else if (recv != null){
            recv.onResult(7);
        }
    }

    /**
     * Single-act form of dispatchControl in the given session mode, with no throttle.
     */
    public void sendWithMode(BaseAct cmd, ActResult recv, SessionConfig mode) {
        dispatchControl(new BaseAct[]{cmd}, recv, mode);
    }

    public void setName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Same as sendWithMode with SessionConfig.DEFAULT, and not throttled.
     */
    public void sendGroupCommand(final BaseAct command,final ActResult recv)
    {
        sendWithMode(command, recv, SessionConfig.DEFAULT);
    }

    public int getItemCount() {
        return items.size();
    }

    public boolean containsItem(UniId id) {
        boolean exists = false;

        for (int i=0; i<items.size(); i++) {
            GroupCtrlItem item = (GroupCtrlItem) items.get(i);
            if (item.uniId.equals(id)) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /**
     * Shallow copy: the list is new, but the GroupCtrlItem objects are shared with the group.
     */
    public ArrayList<GroupCtrlItem> getItems() {
        return (ArrayList) items.clone();
    }

    public Group reset() {
        clearCounts();
        items.clear();

        return this;
    }

    private void clearCounts() {
        fullMask = 0L;
        partialMask = 0L;
        for (int i=0; i<refCounts.length; i++) {
            refCounts[i] = 0;
        }
    }

    /**
     * recv gets 2 for null commands. When commands are given, completion later reports 0 or 8
     * to it after every item has replied.
     */
    public void dispatchControl(final BaseAct[] commands, final ActResult recv, final SessionConfig mode) {
        if (commands != null) {

            // Both counters start at the item count, so it makes no difference which one the
            // completion callback uses for successes and which for pending results.
            Counter remain = new Counter(this.items.size());
            Counter failure = new Counter(this.items.size());

            GroupCompletionCallback completion = new GroupCompletionCallback(this, remain, failure, recv);

            // With no items, or items whose slave does not resolve, no result is sent for those
            // items, so the counters never reach zero and recv is not called.
            for (int i=0; i<this.items.size(); i++) {
                ((GroupCtrlItem) this.items.get(i)).sendWithModeBatch(commands, completion, mode);
            }
        }

        else if (recv != null) {
            recv.onResult(2);
        }
    }

    /**
     * Starts a connection for each item whose device resolves. A device with no connection is only
     * logged.
     */
    public void connectItems(){
        for (int i=0; i<this.items.size(); i++) {
            GroupCtrlItem item = (GroupCtrlItem) this.items.get(i);
            BaseDevice dev = item.getSlave();
            if (null != dev) {
                CommChannel conn = CoreData.getInstance().connManager.getConnectionInfo(dev.getCommAddr());
                if(conn != null){
                    conn.connect();
                } else {
                    Log.e("zxcv", "connect a item conn is null!");
                }
            } else {
                Log.i(TAG, "dev not found for id:"+item.getId().toString());
            }
        }
    }

    /**
     * Unlike connectItems, items with no device or no connection are skipped without logging.
     */
    public void disconnectItems(){
        for (int i=0; i<items.size(); i++) {
            GroupCtrlItem item = (GroupCtrlItem) items.get(i);
            BaseDevice dev = item.getSlave();
            if (null != dev) {
                CommChannel conn = CoreData.getInstance().connManager.getConnectionInfo(dev.getCommAddr());
                if(conn != null){
                    conn.disconnect();
                }
            }
        }
    }


    /**
     * Stores name, id, item list and default type under fixed keys. The masks and refCounts are
     * not stored.
     */
    @Override
    public void save(Map env) {
        if(env != null) {
            ISRUtil.saveObject(groupName, "groupName", env);
            ISRUtil.saveObject(groupId, "groupId", env);
            ISRUtil.saveObject(items, "groupItems", env);
            ISRUtil.saveObject(defaultGroupType, "defGroupType", env);
        }
    }



    @Override
    public Object restore(Map env) {
        if(env != null) {
            groupName = (String) ISRUtil.restoreObject(groupName, "groupName", env);
            groupId = (Integer) ISRUtil.restoreObject(groupId, "groupId", env);
            items = (ArrayList) ISRUtil.restoreObject(items, "groupItems", env);
            defaultGroupType = (Integer) ISRUtil.restoreObject(defaultGroupType, "defGroupType", env);

            // The counts are cleared and recomputed from the restored masks, with getItemCount
            // already at its final value. Example: two items with mask 0b1 give refCounts[0] 1,
            // only partial, after the first call and 2, full, after the second.
            clearCounts();
            for (int i=0; i<items.size(); i++) {
                updateCounts(((GroupCtrlItem) items.get(i)).mask, true);
            }
        }

        return this;
    }
}
