/*
 * CallbackDispatcher callback that GroupManager posts when a group is removed. When dispatched
 * with a listener, it casts that listener to GroupListener and calls onGroupRemoved with the
 * captured group, which is null if the id was unknown.
 */
package com.ws.up.frame.group;

import com.ws.utils.CallbackDispatcher;

class GroupRemovedNotifier implements CallbackDispatcher.Callback {
    final Group group;
    final GroupManager manager;

    GroupRemovedNotifier(GroupManager manager, Group group) {
        this.manager = manager;
        this.group = group;
    }

    public void dispatchRemoved(final GroupManager.GroupListener listener) {
        listener.onGroupRemoved(group);
    }

    @Override
    public void dispatch(Object obj) {
        dispatchRemoved((GroupManager.GroupListener)obj);
    }
}
