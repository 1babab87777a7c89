/*
 * Sends one color command to a group, built from the angle, mode and item held by the shared color
 * wheel listener. It runs from the task queue and reads those fields when it runs, not when it was
 * posted.
 */
package com.ws.up.ui.frags.scene;

import android.graphics.Color;

import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.frame.group.Group;
import com.ws.utils.Util;

class ColorApplyTask implements Runnable {

    final GroupListFragment.GroupListAdapter.ColorWheelTouchListener picker;

    ColorApplyTask(GroupListFragment.GroupListAdapter.ColorWheelTouchListener picker) {
        this.picker = picker;
    }

    @Override
    public void run() {
        Group group = CoreData.getInstance().groupManager.getGroup(picker.item.groupId);

        if (group != null) {

            // Light mode maps the angle to a point whose first coordinate is fixed at 0.5; for
            // example, 90 degrees gives 0.25.
            if (picker.item.lightMode) {
                // 灰阶调整灯的亮度和色温

                StandardSlave.RGBCWContext cx = new StandardSlave.RGBCWContext(new Util.ColorPoint(0.5,
                        picker.angle / 360.0));
                group.sendAsync(cx, null);

            } else {
                // 全彩调整灯的颜色
                final float[] hsv = new float[] {
                        (float) picker.angle, 1, 1
                };
                // The angle is used as the hue at full saturation and value, so 120 gives pure
                // green.
                int c = Color.HSVToColor(hsv);

                // Update color
                StandardSlave.RGBCWContext cx = new StandardSlave.RGBCWContext(new Util.UIColor(c));
                group.sendAsync(cx, null);
            }

        }
    }
}
