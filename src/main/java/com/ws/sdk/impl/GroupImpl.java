/*
 * Holds a Group behind the DeviceCallback interface. The constructor's argument replaces the
 * default Group.
 */
package com.ws.sdk.impl;

import com.ws.sdk.api.DeviceCallback;
import com.ws.up.frame.group.Group;

public class GroupImpl implements DeviceCallback {

    private Group group = new Group();
    public GroupImpl(Group group){
        this.group = group;
    }
}
