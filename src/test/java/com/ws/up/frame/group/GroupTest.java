package com.ws.up.frame.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.devices.IdManager;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.xlight.LoopbackApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Group membership and the results a group command reports. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoopbackApp.class)
public class GroupTest {

    @Test
    public void eachDeviceIsAMemberOnce() {
        Group group = new Group(CoreData.getInstance().groupManager.nextFreeId(), "Hall");
        group.addItem(new GroupCtrlItem(new UniId(1L))).addItem(new GroupCtrlItem(new UniId(1L)))
                .addItem(new GroupCtrlItem(new UniId(2L)));
        assertEquals(2, group.getItemCount());
        group.removeItem(new UniId(1L));
        assertFalse(group.containsItem(new UniId(1L)));
        assertTrue(group.containsItem(new UniId(2L)));
        assertEquals(0, group.reset().getItemCount());
    }

    @Test
    public void defaultGroupsKeepTheirIdsAndNewIdsAreFree() {
        GroupManager groups = CoreData.getInstance().groupManager;
        assertEquals(0, groups.getGroup(0).getId());
        assertEquals(1, groups.getGroup(1).getId());
        int id = groups.nextFreeId();
        groups.addGroup(new Group(id, "Kitchen"));
        assertTrue(groups.nextFreeId() != id);
        groups.removeGroup(id);
    }

    @Test
    public void aGroupCommandReportsOnceWhenEveryItemHasAnswered() throws Exception {
        final List<Integer> results = new ArrayList<Integer>();
        StandardSlave.ActResult recv = new StandardSlave.ActResult() {
            @Override
            public void onResult(int code) {
                results.add(code);
            }
        };
        // A bulb without an address answers 6 at once, so the group reports its failure code 8.
        StandardSlave bulb = new StandardSlave(new UniId(0x33L), "Unplugged");
        Method add = IdManager.class.getDeclaredMethod("addDevice", BaseDevice.class);
        add.setAccessible(true);
        add.invoke(CoreData.getInstance().idManager, bulb);
        Group group = new Group(9, "Test");
        group.addItem(new GroupCtrlItem(bulb));
        group.sendGroupCommand(new StandardSlave.OnOffAct(true), recv);
        group.dispatchControl(null, recv, null);
        assertEquals("[8, 2]", results.toString());
        assertEquals(8, group.sendItem(new StandardSlave.OnOffAct(false)));
    }
}
