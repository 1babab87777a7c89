/*
 * Carries out the settings test actions on the TaskPool queue, choosing by the view id captured in
 * LeTestClickListener. Two ids send a color action to the first group: one with an explicit color
 * of 0.0, 1.0, 1.0, and one with ColorAct's no-argument form. The message id converts the text
 * field contents to bytes and sends one packet to each slave of the first group.
 */
package com.ws.up.ui.frags.menu;

import android.util.Log;

import com.ws.up.R;
import com.ws.up.base.packet.Packet;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.frame.devices.slaves.X_Light;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.utils.ByteUtils;
import com.ws.utils.Util;

import java.util.ArrayList;

class LeSendTask implements Runnable {
    final LeTestClickListener owner;
    final int viewId;

    LeSendTask(LeTestClickListener owner, int viewId) {
        this.owner = owner;
        this.viewId = viewId;
    }

    @Override
    public void run() {
        if (viewId == R.id.set_spec) {
            CoreData.getFirstGroup().sendItem((new X_Light.ColorAct(new Util.UIColor(0.0, 1.0, 1.0))));
        } else if (viewId == R.id.set_last) {
            CoreData.getFirstGroup().sendItem((new X_Light.ColorAct()));
        } else if (viewId == R.id.read_spec_last) {

        } else if (viewId == R.id.send_le_msg) {
            final String msg = owner.textField.getText().toString();
            final ArrayList<GroupCtrlItem> els = ((ArrayList<GroupCtrlItem>) CoreData.getFirstGroup().getItems());

            // An empty group sends nothing; otherwise each slave gets its own packet addressed by
            // its comm address.
            for (GroupCtrlItem el : els) {
                final StandardSlave slave = el.getSlave();

                final Packet packet = new Packet(slave.getCommAddr());
                // The write position after the message bytes are written becomes the packet
                // length, so the length covers exactly what was written from the buffer start.
                packet.length = packet.toProcessor().writeBytes(ByteUtils.charsToBytes(msg.toCharArray())).getWritePos();

                Log.i(SettingsFragment.TAG, "Send le text msg: " + ByteUtils.toHex(packet.buffer, packet.length));

                // Each send reports its result to a SendResultCallback that holds this task.
                slave.send(packet, new SendResultCallback(this));
            }
        }
    }
}
