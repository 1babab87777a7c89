/*
 * Member of a Group that refers to a device by UniId. On demand it resolves the UniId through
 * CoreData's idManager to a StandardSlave, then forwards single or batched acts to that slave.
 * Sends are silently dropped when the id does not resolve to a StandardSlave, so the caller gets
 * no result for that item. save and restore keep only the id and the default config list, and the
 * device is looked up again by getSlave.
 */
package com.ws.up.frame.group;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.BaseDevice.SessionConfig;
import com.ws.up.frame.devices.slaves.SlaveMarker;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.frame.devices.slaves.StandardSlave.ActResult;
import com.ws.up.frame.devices.slaves.StandardSlave.BaseAct;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Map;


public class GroupCtrlItem implements SlaveMarker, ISaveRestore {
    static final String TAG = GroupCtrlItem.class.getSimpleName();
    public static class ItemListener implements Serializable {
    }

    ItemListener listener = null;
    /**
     * Holds the id built from 0L until bind or restore replaces it.
     */
    UniId uniId = new UniId(0L);
    /**
     * Bit mask that this item contributes to its Group's refCounts. This class only initialises it
     * to 0 and does not save it.
     */
    long mask = 0;
    LinkedList defaultConfigs = new LinkedList();
    BaseDevice device = null;
    private StandardSlave slave = null;
    private Object lock = new Object();

    public GroupCtrlItem() {}

    /**
     * If the device is absent, bind does nothing, but uniId is still set from the argument
     * afterwards, so the item can resolve the device later.
     */
    public GroupCtrlItem (UniId uniId)
    {
        BaseDevice dev = CoreData.getInstance().idManager.getDevice(uniId);
        bind(dev, null);
        this.uniId = uniId;
    }

    /**
     * With a null device, uniId keeps its initial value.
     */
    public GroupCtrlItem (BaseDevice dev)
    {
        bind(dev, null);
    }



    public UniId getId() {
        return uniId;
    }

    /**
     * A null device leaves the id, configs and listener untouched.
     */
    public void bind(BaseDevice dev, ItemListener l)
    {
        if (dev != null ) {
            uniId = dev.getId();
            defaultConfigs.clear();
            listener = l;
        }
    }

    /**
     * Each send method resolves the slave first and does nothing when it is null, so recv is never
     * called in that case.
     */
    public void sendWithMode(final BaseAct command, final ActResult recv, final SessionConfig mode) {
        if( null != getSlave()) {
            getSlave().performActAsyncMode(command,  recv, mode);
        }
    }

    public void send(final BaseAct[] commands, final ActResult recv) {
        if( null != getSlave()) {
            getSlave().performActs(commands, recv);
        }
    }

    public void sendWithModeBatch(final BaseAct[] commands, final ActResult recv, final SessionConfig mode) {
        if( null != getSlave()) {
            getSlave().performActsMode(commands, recv, mode);
        }
    }

    @Override
    public void save(Map env)
    {
        if(env != null) {
            ISRUtil.saveObject(uniId, "id", env);
            ISRUtil.saveObject(defaultConfigs, "defConfigs", env);
        }
    }

    /** Resolves the bound device lazily, dropping it once it has lost its id. */
    public StandardSlave getSlave(){
        // A device whose id has become null counts as gone, and both cached references are cleared
        // to force a new lookup.
        if(null == device
                || null == device.getId()){
            device = null;
            slave = null;
        }

        if(null == device) {
            // The second null check inside the lock keeps concurrent callers from each doing a
            // lookup.
            synchronized (lock) {
                if (null == device) {
                    device = CoreData.getInstance().idManager.getDevice(uniId);
                    // A device that exists but is not a StandardSlave stays cached in device while
                    // slave stays null, so later calls skip the lookup and keep returning null.
                    if (null != device
                            && device instanceof StandardSlave) {
                        slave = (StandardSlave) device;
                    }
                }
            }
        }

        return slave;
    }

    @Override
    public Object restore(Map env)
    {
        if(env != null) {
            uniId = (UniId) ISRUtil.restoreObject(uniId, "id", env);
            defaultConfigs.clear();
            defaultConfigs = (LinkedList) ISRUtil.restoreObject(defaultConfigs, "defConfigs", env);
        }

        return this;
    }

    @Override
    public String toString() {

        return "{ groupItemId: " + getId() +
                "}";
    }
}
