/*
 * Keeps the registry of known devices: four maps indexed by role type hold devices by UniId, and
 * idByAddr maps each communication address to a device id. New connections enter through
 * handleNewConnection or getOrCreate, which find or build the device, set its protocol config from
 * the connection, register it through addDevice and, for BLE, attach a listener to the channel.
 * Additions, removals and id switches post actions to notifier so other code can follow the
 * changes. Only deviceMaps is saved and restored; the address map is filled again as connections
 * are handled.
 */
package com.ws.up.frame.devices;

import android.util.Log;

import com.ws.up.base.comm.CommAddr;
import com.ws.up.base.comm.CommChannel;
import com.ws.up.base.comm.CommServer;
import com.ws.up.base.comm.LeConnection;
import com.ws.up.base.comm.UdpConnection;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.frame.devices.slaves.X_Light;
import com.ws.utils.CallbackDispatcher;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A {@link UniId} manager that is used by {@link CoreData} to manage all device UniIds. */
public class IdManager implements ISaveRestore
{
    static final String TAG = IdManager.class.getSimpleName();

    /**
     * Dispatcher through which the device and id actions are posted.
     */
    public final CallbackDispatcher notifier;

    /**
     * The index is the device role type, 0 to 3 (UserPhone uses 0, slaves use 3). Each map goes
     * from UniId to BaseDevice, and a device sits in the map of its own role only.
     */
    protected Map[] deviceMaps = new HashMap[4];

    /**
     * Public server listener, created with a reference to this manager.
     */
    public final CommServer.CommServerListener commListener;
    /**
     * Listener attached to each BLE channel registered in handleNewConnection and detached in
     * removeDeviceByAddr.
     */
    private final CommChannel.CommListener connListener;

    /**
     * Maps an address to a UniId; entries are added when a device is added or is reached through a
     * new address.
     */
    protected Map idByAddr = new HashMap();

    /** Addresses of the devices found on the local network. */
    public final Set<CommAddr> lanAddrs = new HashSet<CommAddr>();

    public IdManager()
    {
        // All four maps must exist before any lookup, because getDevice walks every slot.
        for( int i = 0; i < deviceMaps.length; i++ )
            deviceMaps[ i ] = new HashMap();
        notifier = new CallbackDispatcher();
        commListener = new IdManagerServerListener( this );
        connListener = new AddrStatusLogger( this );
    }

    /**
     * Registers the device behind a newly seen address; null addresses and types other than 0, 3,
     * 4 and 5 are ignored.
     */
    void handleNewConnection( CommAddr addr)
    {
        if (addr == null) return;

        switch (addr.getAddrType()) {
            // UDP connections, type 4 is relayed
            case 0:
            case 4:
                // For UDP, the channel supplies both the device id and the model index.
                UdpConnection udp = (UdpConnection) CoreData.getInstance().connManager.getConnectionInfo( addr );
                if( udp == null )
                {
                    Log.e(  TAG, "get conn IP_V4 returns null?!");
                    break;
                }
                long id = udp.getId().getLong();
                boolean bRelay = addr.getAddrType() == 4;
                // The lookup spans all role maps, so an id already known in any role reuses that
                // device.
                BaseDevice dev = getDevice(new UniId(id));
                boolean isDevExists = dev != null;
                if ( !isDevExists )
                {
                    // Only known model indexes create a device: index 0, 10240 to 10244 and 10256
                    // to 10259 each become a StandardSlave, and any other index leaves dev null,
                    // so nothing is registered.
                    switch( udp.getIndex() )
                    {
                        case 0:
                            dev = new StandardSlave(new UniId(id));
                            dev.updateName(udp.getDeviceName());
                            Log.i(TAG, "Insert A X_Light_TI DEVICE id:" + String.format("%016X", id) );
                            break;
                        case 10240:
                        case 10241:
                        case 10242:
                        case 10243:
                        case 10244:
                            dev = new StandardSlave(new UniId(id));
                            dev.updateName(udp.getDeviceName());
                            Log.i(TAG, "Insert A X_Light DEVICE id:" + String.format("%016X", id) );
                            break;
                        case 10256:
                        case 10257:
                        case 10258:
                        case 10259:
                            dev = new StandardSlave(new UniId(id));
                            dev.updateName(udp.getDeviceName());
                            Log.i(TAG, "Insert A PLUG DEVICE id:" + String.format("%016X", id) );
                            break;
                        default:
                            Log.e(TAG, "unknown device type:" + udp.getIndex());
                            break;
                    }
                }
                if( dev != null )
                {
                    // A device below protocol version 3 gets a version 3 config whose model is the
                    // UDP index; for example, a version 2 device reached on index 10241 ends with
                    // version 3, model 10241, connection type 0 and both flags cleared.
                    if (dev.getProtocolVersion() < 3) {
                        dev.config.protocolVersion = 3;
                        dev.config.deviceModel = udp.getIndex();
                        dev.config.connType = 0;
                        dev.config.statusFlag = 0;
                        dev.config.extraFlag = 0;
                    }

                    if (!isDevExists) {
                        dev.updateAddr(addr);
                        dev.updateName(udp.getDeviceName());
                        addDevice(dev);
                        idByAddr.put(addr, dev.deviceId);

                        Log.i(TAG, "added a device(" + dev.getId() + ") with udp connection relay:" + bRelay);

                    } else {
                        dev.updateAddr(addr);
                        idByAddr.put(addr, new UniId(id));

                        // For a known device the stored model wins: it is written back to the
                        // channel's index, so the channel reports the model the device was
                        // registered with.
                        udp.setIndex(dev.config.deviceModel);
                    }
                }
                break;

            // BLE and BLE mesh connections
            case 3:
            case 5:
                // Any Throwable raised while registering a BLE device is passed to
                // CoreData.pushErrorReport, so the caller never sees it.
                try
                {
                    CommChannel ble = CoreData.getInstance().connManager.getConnectionInfo(addr);
                    if( ble == null ) {
                        dev = new X_Light(new UniId( 0L ));
                    } else
                        dev = new X_Light(new UniId( 0L ),ble.getDeviceName());

                    dev.updateAddr(addr);

                    // The BLE id is the address value with the top byte forced to 0xff; for
                    // example, an address value of 0x112233445566 yields 0xFF00112233445566.
                    dev.deviceId = new UniId( ((CommAddr.BleAddr) addr.getAddr()).toLong() | 0xff00000000000000L );
                    // An invalid id makes the manager disconnect the address instead of
                    // registering it.
                    if( dev.deviceId.isValid())
                    {
                        Log.i(TAG, "New device added: " + dev.deviceId + " -> " + addr);

                        boolean bExisted = false;
                        // Only the slave map (role 3) is searched, so an existing BLE device is
                        // found only if it was stored as a slave.
                        BaseDevice devExisted = getDeviceOfType(dev.deviceId,3);
                        if( devExisted != null )
                        {
                            bExisted = true;
                            dev = devExisted;
                        }

                        // The config is set only for a new device or for one below version 2, and
                        // only when the channel is an LeConnection; otherwise an existing device
                        // keeps its config.
                        if( (!bExisted || dev.getProtocolVersion() < 2 ) && ble instanceof LeConnection )
                        {
                            // Type 3 gets version 2 with model 0; type 5 gets version 3 with the
                            // model taken from the name.
                            if (addr.getAddrType() == 3) {
                                dev.config.protocolVersion = 2;
                                dev.config.deviceModel = 0;
                                dev.config.connType = 2;
                                dev.config.statusFlag = 0;
                                dev.config.extraFlag = 0;
                            } else if (addr.getAddrType() == 5) {
                                dev.config.protocolVersion = 3;
                                dev.config.connType = 2;
                                dev.config.statusFlag = 0;
                                dev.config.extraFlag = 0;

                                // the device model is derived from the advertised name
                                String name = "- "+ble.getDeviceName( ) + " -";
                                // Wrapping the name in "- " and " -" lets each keyword, which ends
                                // in a space, match even at the end of the name: "smart rgb"
                                // becomes "- smart rgb -" and matches "smart rgb " for model
                                // 10242. Matching is case-sensitive, and an unmatched name leaves
                                // the model unchanged.
                                if( name.contains("smart rgbwc "))
                                    dev.config.deviceModel = 10240;
                                else if( name.contains("smart rgbcw "))
                                    dev.config.deviceModel = 10240;
                                else if( name.contains("smart ftlight "))
                                    dev.config.deviceModel = 10240;
                                else if( name.contains("smart rgbw "))
                                    dev.config.deviceModel = 10241;
                                else if( name.contains("smart rgb "))
                                    dev.config.deviceModel = 10242;
                                else if( name.contains("smart cw "))
                                    dev.config.deviceModel = 10243;
                                else if( name.contains("smart wc "))
                                    dev.config.deviceModel = 10243;
                                else if( name.contains("smart w "))
                                    dev.config.deviceModel = 10244;
                                else if( name.contains("smart plug1 "))
                                    dev.config.deviceModel = 10256;
                                else if( name.contains("smart plug2 "))
                                    dev.config.deviceModel = 10257;
                                else if( name.contains("smart plug3 "))
                                    dev.config.deviceModel = 10258;
                                else if( name.contains("smart plug4 "))
                                    dev.config.deviceModel = 10259;
                                else
                                    Log.e( "TAG", "Found a invalid ble device type name: "+ble.getDeviceName());
                            }
                        }

                        // An existing device only gains the new address; a new one goes through
                        // addDevice, which also maps its address.
                        if( bExisted )
                        {
                            Log.i(TAG,"UpdateAddr for a existed device: "+dev);
                            dev.updateAddr( addr );
                        } else
                            addDevice( dev );

                        idByAddr.put(addr, dev.deviceId );
                        CoreData.getInstance().connManager.getConnectionInfo(addr).addListener( connListener );
                    } else
                        CoreData.getInstance().connManager.disconnect( addr );

                } catch( Throwable t ) {
                    CoreData.pushErrorReport(t);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Detaches a known address. Only type 3 addresses are handled: the address is dropped from the
     * matching slave's address list, and the listener is removed from its channel.
     */
    final void removeDeviceByAddr( CommAddr addr )
    {
        if( addr == null || !idByAddr.containsKey( addr ) )
            return;

        switch( addr.getAddrType() )
        {
            case 3:
                // A temporary SlaveDevice is given the address; its id, if valid after that,
                // selects the slave to update.
                BaseDevice dev = new SlaveDevice(new UniId( 0L ));
                dev.updateAddr( addr );
                if( dev.deviceId.isValid())
                {
                    BaseDevice devOld = getDeviceOfType(dev.deviceId,3);
                    if( devOld != null )
                        devOld.addrs.remove(addr);
                }

                CommChannel ble = CoreData.getInstance().connManager.getConnectionInfo( addr );
                if( ble != null )
                    ble.removeListener(connListener);
                break;
            default:
                break;
        }

    }

    /**
     * Returns null for a null address or for one never registered.
     */
    public UniId getIdByAddr(CommAddr addr) {
        return addr != null ? (UniId) idByAddr.get(addr) : null;
    }

    /**
     * The id of the device behind addr, registering the device first when the address is new.
     */
    public UniId getOrCreate(CommAddr addr) {
        // handleNewConnection may register nothing, for example for an unknown type or model, so
        // the result can still be null.
        if (getIdByAddr(addr) == null)
            handleNewConnection(addr);
        return getIdByAddr(addr);
    }

    /**
     * The maps are searched from role 0 upward, and the first map holding the id wins; a null id
     * returns null.
     */
    public BaseDevice getDevice(UniId id) {
        BaseDevice ret = null;

        if (id != null) {
            for (Map map : deviceMaps) {
                ret = (BaseDevice) map.get(id);
                if (ret != null) break;
            }
        }

        return ret;
    }

    /**
     * A type outside 0 to 3 returns null instead of throwing.
     */
    public BaseDevice getDeviceOfType(UniId id, int type) {
        BaseDevice ret = null;

        if (type >= 0 && type < 4)
            ret = (BaseDevice) deviceMaps[type].get(id);

        return ret;
    }

    public List<BaseDevice> getSlaveDevices() {
        // Returns a copy, so callers may change the list without touching the registry.
        List ret = new ArrayList(deviceMaps[3].values());
        return ret;
    }

    public Set<UniId> getIdsOfType(int type) {
        // Returns the map's live key view, which follows later changes, and removing an element
        // from it removes the device. Out-of-range types give null.
        return type >= 0 && type < 4 ? deviceMaps[type].keySet() : null;
    }

    /**
     * Moves a device to a new id; nothing happens for null arguments or an unchanged id.
     */
    public void switchId(BaseDevice device, UniId newId) {
        if (device == null || newId == null || device.getId().equals(newId)) return;

        Log.i( TAG,"Switched id of device: "+device.deviceId+" => "+newId+", device:("+device

                +")");
        // Captured before removal so that the displaced device's name can be copied over.
        BaseDevice existed = getDevice(newId);

        // remove existing device with newId
        removeDevice(newId, false);

        // remove old
        deviceMaps[device.getRoleType()].remove(device.deviceId);
        // The displaced device was removed with incIdTable false, so only the old id's timer
        // config and key entry are dropped here.
        CoreData.getInstance().timerManager.removeConfig(device.deviceId);
        CoreData.getInstance().idKeysMap.remove(device.deviceId.getLong());

        notifier.post(new BindIdAction(this, device));

        // The id changes only after the old entry is gone, because the role map is keyed by
        // deviceId; changing it earlier would leave the old key behind.
        device.deviceId = newId;

        if (existed != null) device.updateName(existed.getName());

        // re-join
        deviceMaps[device.getRoleType()].put(device.deviceId, device);
        // The device's current address now points to the new id.
        idByAddr.put(device.getCommAddr(), device.getId());

        notifier.post(new UnbindIdAction(this, device));
    }

    @Override
    public void save(Map storage) {
        // Only the device maps are persisted, under the key "devices".
        ISRUtil.saveArray(deviceMaps, "devices", storage);
    }

    /**
     * Removes the device with this id from the first role map holding it, releases it and drops
     * its key entry; incIdTable also drops its timer config. Returns false if no map held the id.
     */
    public boolean removeDevice(UniId id, boolean incIdTable) {
        boolean ret = false;

        for (Map map : deviceMaps) {
            BaseDevice device = (BaseDevice) map.remove(id);

            if (device != null) {
                notifier.post(new BindDeviceAction(this, device));

                device.release();

                if (incIdTable)
                    CoreData.getInstance().timerManager.removeConfig(id);

                CoreData.getInstance().idKeysMap.remove(id.getLong());

                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Registers a device in its role map and maps its address; a null device is still logged, then
     * returns false.
     */
    boolean addDevice(BaseDevice device) {
        boolean ret = false;
        Log.i( TAG,"Insert a new device: "+device );

        if (device != null) {
            // The map updates, the storage release and the notification happen together under this
            // manager's lock.
            synchronized (this) {
                deviceMaps[device.getRoleType()].put(device.deviceId, device);
                idByAddr.put(device.getCommAddr(), device.getId());

                CoreData.getInstance().releaseStorage();

                notifier.post(new UnbindDeviceAction(this, device));
            }

            ret = true;
        }

        return ret;
    }

    @Override
    public Object restore(Map storage) {
        // Replaces the whole array with the restored one, passing the current array along with the
        // key.
        deviceMaps = (Map[]) ISRUtil.restoreArray(deviceMaps, "devices", storage);

        return this;
    }

    /**
     * Full removal, including the timer config.
     */
    public boolean removeDevice(UniId id) {
        return removeDevice(id, true);
    }

    /**
     * Base listener with empty callbacks; subclasses override only the events they need.
     */
    public static class DeviceListener {
        public void onDeviceAdded(BaseDevice device) {}

        public void onDeviceRemoved(BaseDevice device) {}
    }
}
