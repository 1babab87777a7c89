/*
 * CallbackDispatcher callback that GroupManager posts when a group is added. When dispatched with
 * a listener, it casts that listener to GroupListener and calls onGroupAdded with the captured
 * group.
 */
package com.ws.up.frame.group;

import com.ws.utils.CallbackDispatcher;

class GroupAddedNotifier implements CallbackDispatcher.Callback {
    final GroupManager manager;
    final Group group;

    GroupAddedNotifier(GroupManager manager, Group group) {
        this.manager = manager;
        this.group = group;
    }


    public void dispatchAdded(final GroupManager.GroupListener listener) {
        listener.onGroupAdded(group);
    }

    @Override
    public void dispatch(Object obj) {
        dispatchAdded((GroupManager.GroupListener)obj);
    }
}
