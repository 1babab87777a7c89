/*
 * Process-wide registry of Groups keyed by integer id. It creates group 0 and group 1 when they
 * are missing, at construction and on restore. addGroup and removeGroup notify GroupListeners
 * through a CallbackDispatcher, and deviceListener keeps group membership in step with the
 * IdManager's devices. save and restore persist the device id map and the group map.
 */
package com.ws.up.frame.group;

import com.ws.up.frame.devices.IdManager;
import com.ws.utils.CallbackDispatcher;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class GroupManager implements ISaveRestore {

    public static final String TAG = GroupManager.class.getSimpleName();
    /**
     * getInstance creates this lazily, but the public constructor still allows other instances.
     */
    private static GroupManager instance = null;

    private Map deviceIdMap = new HashMap();
    private CallbackDispatcher	listeners;

    /**
     * Raw map from Integer id to Group. DeviceIdListener reads it directly.
     */
    Map groupsById = new HashMap();
    public final IdManager.DeviceListener deviceListener ;

    public GroupManager() {
        // groupsById is initialised at its declaration, before the constructor body runs, so the
        // default groups can be put into it here.
        ensureDefaultGroups();

        listeners = new CallbackDispatcher();
        deviceListener = new DeviceIdListener(this);
    }

    private void notifyAdded(Group grp) {
        listeners.post(new GroupAddedNotifier(this, grp));
    }

    public static synchronized GroupManager getInstance() {
        if (instance == null) {
            instance = new GroupManager();
        }

        return instance;
    }

    private void notifyRemoved(Group grp) {
        listeners.post(new GroupRemovedNotifier(this, grp));
    }



    private void ensureDefaultGroups() {

        // Keys are autoboxed Integers, which match the Integer keys that addGroup puts.
        if(!groupsById.containsKey(0))
        {
            groupsById.put(0, new Group(0, "Temporary Group"));
        }

        if(!groupsById.containsKey(1))
        {
            groupsById.put(1, new Group(1, "All online Group"));
        }
    }

    /**
     * Returns the live key set, so it reflects later additions and removals.
     */
    public Set getGroupIds(){
        return groupsById.keySet();
    }

    public synchronized void removeGroup(int id){
        // An unknown id posts a notifier whose group is null.
        notifyRemoved((Group) groupsById.remove(id));
    }

    public synchronized void addGroup(Group grp){
        // Replaces any existing group with the same id, and listeners get an added notification in
        // either case.
        groupsById.put(grp.getId(), grp);
        notifyAdded(grp);
    }

    @Override
    public void save(Map env) {
        if(env != null) {
            ISRUtil.saveObject(deviceIdMap, "devIdMap", env);
            ISRUtil.saveObject(groupsById, "groupIdMap", env);
        }
    }

    @Override
    public Object restore(Map env) {
        if(env != null) {
            deviceIdMap = (Map) ISRUtil.restoreObject(deviceIdMap, "devIdMap", env);
            groupsById = (Map) ISRUtil.restoreObject(groupsById, "groupIdMap", env);
            // Re-creates groups 0 and 1 if the restored map lacks them.
            ensureDefaultGroups();
        }

        return this;
    }

    /** Returns the first unused group id at or above 16777216. */
    public synchronized int nextFreeId(){
        // Scans upward one id at a time. Example: with 16777216 and 16777217 taken, it returns
        // 16777218.
        int i = 16777216;

        while(groupsById.containsKey(i)) {
            i ++;
        }

        return i;
    }

    /**
     * Both events default to doing nothing, so a subclass overrides only the ones it needs.
     */
    public static class GroupListener
    {
        protected void onGroupAdded(Group group) { }
        protected void onGroupRemoved(Group group){}
    }

    public Group getGroup(int id){
        return (Group)groupsById.get(id);
    }
}
