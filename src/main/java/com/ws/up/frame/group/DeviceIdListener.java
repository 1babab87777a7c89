/*
 * IdManager listener that keeps the manager's groups in step with known devices. Each added device
 * is wrapped in a new GroupCtrlItem and added to groups 1 and 0, and a removed device is dropped
 * by its id from every group.
 */
package com.ws.up.frame.group;

import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.IdManager;

import java.util.Collection;

class DeviceIdListener extends IdManager.DeviceListener
{
    final GroupManager manager;

    DeviceIdListener(GroupManager manager){

        this.manager = manager;
    }

    @Override
    public void onDeviceAdded(BaseDevice dev){
        ((Group) manager.groupsById.get(1)).addItem(new GroupCtrlItem(dev));
        ((Group) manager.groupsById.get(0)).addItem(new GroupCtrlItem(dev));
    }

    @Override
    public void onDeviceRemoved(BaseDevice dev){
        // Groups that lack the id are unaffected, because removeItem does nothing when findItem
        // finds no match.
        for(Group group:(Collection<Group>)manager.groupsById.values()){
            group.removeItem(dev.getId());
        }
    }
}
