/*
 * Lists groups and lets the user control each one. A row shows edit and delete buttons when its
 * expanded flag is set, and on/off buttons plus an inflated color panel when the flag is cleared.
 * loadGroups rebuilds the GroupItem list from the group manager on every resume. One
 * ColorWheelTouchListener per adapter is attached to the list view and shared by all rows: a
 * picker's ACTION_DOWN points it at that row's track, marker and item, later moves set an angle
 * and post a ColorApplyTask, and ACTION_UP disarms it. Power and delete act on the group looked up
 * by id at click time.
 */
package com.ws.up.ui.frags.scene;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.group.Group;
import com.ws.up.ui.activity.ContainerActivity;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.frags.BaseFragment;
import com.ws.utils.TaskPool;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Displays the current groups.
 * <li>Edit/Delete
 * <li>Power switch / light mode
 */
public class GroupListFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = GroupListFragment.class.getSimpleName();

    private ImageView addGroupView;

    private ListView groupListView;

    /**
     * Scratch list used only inside loadGroups; it is cleared once the items are built.
     */
    private List<Integer> groupIds = new ArrayList<Integer>();

    /**
     * Rebuilt on each load, so per-row state such as expanded, lightMode and controlPanel goes
     * back to its defaults on every resume.
     */
    private List<GroupItem> groupItems = new ArrayList<GroupItem>();

    private GroupListAdapter adapter;

    /**
     * Add group click
     */
    private void onAddGroupClick() {
        // Opens the same fragment as a row's settings button, whose intent also carries a groupId.
        Log.i(TAG, "Prepare to add a new group!");

        // Launch group edit
        UiHelper.openFragment(16);
    }

    /**
     * Load current group settings
     */
    private void loadGroups() {

        // Copied into a mutable LinkedList so ids can be removed from it.
        groupIds = new LinkedList<Integer>(
                CoreData.getInstance().groupManager.getGroupIds());

        // Drop ids below the valid group base
        for (Integer seq : new ArrayList<Integer>(groupIds)) {
            // The loop walks a copy, so removing from groupIds does not disturb it. seq is an
            // Integer, so remove takes the object overload rather than an index; for example, ids
            // [5, 16777216] keep only 16777216.
            if (seq < 16777216)
                groupIds.remove(seq);
        }

        // An empty list is only logged, and the adapter is still cleared below.
        if (groupIds.isEmpty()) {
            Log.i(TAG, "there is no data, no loading");
        }

        groupItems.clear();

        // Cache group items
        for (Integer seq : groupIds) {
            GroupItem item = new GroupItem(seq);
            groupItems.add(item);
        }

        groupIds.clear();

        // Update adapter
        adapter.clear();
        // ArrayAdapter.addAll notifies the list by default, so no explicit notifyDataSetChanged
        // follows.
        adapter.addAll(groupItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_group_scene, container, false);

        // Widgets to concern
        addGroupView = (ImageView) view.findViewById(R.id.add_group);
        addGroupView.setOnClickListener(this);

        groupListView = (ListView) view.findViewById(R.id.group_list);

        // Group list adapter
        adapter = new GroupListAdapter(getActivity(), R.layout.group_list_item, groupListView);
        // The adapter has already installed its shared touch listener on this list view.
        groupListView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reload and setup the grouplist
        loadGroups();
        // Setting the adapter again makes the list rebuild every row from the freshly loaded
        // items.
        groupListView.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStopCalled");
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.add_group) {
            onAddGroupClick();
        }
    }

    static class GroupItem {

        /**
         * True shows the edit/delete buttons with no color panel; false shows the on/off buttons
         * and the panel.
         */
        public boolean expanded = true;

        /**
         * Selects which command ColorApplyTask builds and which icons the panel shows.
         */
        public boolean lightMode = false;

        /**
         * Panel inflated for this item and added to the row now showing it. It is kept across
         * rebinds until expanded is set again or the panel turns out to sit in another row.
         */
        public RelativeLayout controlPanel = null;

        public int groupId;

        public GroupItem(int id) {
            groupId = id;
        }

    }

    // ////////////////////////// Adapter ////////////////////////

    static class GroupListAdapter extends ArrayAdapter {

        private Activity activity;

        private LayoutInflater inflater;

        private ListView listView;

        /**
         * Single listener shared by every row's picker; LightModeClickListener also reads it to
         * resend the last angle.
         */
        private ColorWheelTouchListener touchListener;

        public GroupListAdapter(Context context, int groupItemLayout,
                ListView parentListView) {
            super(context, groupItemLayout);
            activity = (Activity) context;
            inflater = activity.getLayoutInflater();

            listView = parentListView;
            touchListener = new ColorWheelTouchListener(this);
            // Set on the list view itself, so it sees touches that reach the list; it stays inert
            // until a picker's ACTION_DOWN arms it.
            listView.setOnTouchListener(touchListener);
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = inflater.inflate(R.layout.group_list_item, null);
            }

            view.setClickable(false);

            // Group info
            GroupItem item = (GroupItem) getItem(position);

            // Drop a panel left in this row by the item it showed before
            Object oldPanel = view.getTag();
            // The row's tag holds the panel it last added. When the row is reused for another
            // item, that panel is removed so one item's controls do not appear under another.
            if (oldPanel instanceof View && oldPanel != item.controlPanel) {
                ((LinearLayout) view).removeView((View) oldPanel);
                view.setTag(null);
            }
            // If the group no longer exists, the row is returned without updating any of its
            // widgets.
            Group group = CoreData.getInstance().groupManager.getGroup(item.groupId);

            if (group != null) {

                // Group name
                TextView groupNameView = ((TextView) view.findViewById(R.id.group_name));
                groupNameView.setText(group.getName());

                // Toggle-expand button
                ImageView toggleView = (ImageView) view.findViewById(R.id.indicator);
                // Listeners are created on each bind so they point at the item this row shows now.
                toggleView.setOnClickListener(new ExpandClickListener(item, this));

                // Upper panel takes no clicks
                RelativeLayout upperPanel = (RelativeLayout) view.findViewById(R.id.upper_panel);
                upperPanel.setOnClickListener(null);

                LinearLayout lloOnOffBtns = (LinearLayout) view.findViewById(R.id.ll_on_off_btns);
                LinearLayout lloEditDelBtns = (LinearLayout) view
                        .findViewById(R.id.ll_edit_delete_btns);

                // Toggle buttons based on expanded flag
                if (item.expanded) {
                    lloOnOffBtns.setVisibility(View.INVISIBLE);
                    lloEditDelBtns.setVisibility(View.VISIBLE);
                    toggleView.setImageResource(R.drawable.forward_arrow);

                    // Remove light panel
                    if (item.controlPanel != null) {
                        ((LinearLayout) view).removeView(item.controlPanel);
                        // Expanded rows keep no panel; a fresh one is inflated when expanded is
                        // next cleared.
                        item.controlPanel = null;
                    }

                    // Buttons
                    View btnDel = view.findViewById(R.id.btn_del);
                    View btnSet = view.findViewById(R.id.btn_settings);

                    btnDel.setOnClickListener(new DeleteClickListener(item, this));
                    btnSet.setOnClickListener(new SettingsClickListener(item));

                } else {
                    lloOnOffBtns.setVisibility(View.VISIBLE);
                    lloEditDelBtns.setVisibility(View.INVISIBLE);
                    toggleView.setImageResource(R.drawable.down_arrow);

                    // Light mode panel
                    if (item.controlPanel == null) {
                        // Inflate
                        item.controlPanel = (RelativeLayout) inflater.inflate(
                                R.layout.group_list_control, null);

                        // Add color picker listener
                        ImageView btnToggle = (ImageView) item.controlPanel
                                .findViewById(R.id.lightmode_toggle);
                        btnToggle.setOnClickListener(new LightModeClickListener(item, this));

                        // The picker image serves as the track, and divider is the marker moved
                        // along it.
                        ImageView fullPicker = (ImageView) item.controlPanel
                                .findViewById(R.id.full_color_picker);
                        ImageView divider = (ImageView) item.controlPanel
                                .findViewById(R.id.divider);

                        fullPicker.setOnTouchListener(new SaturationTouchListener(fullPicker,
                                divider, item, this));

                        // Add control panel
                        ((LinearLayout) view).addView(item.controlPanel);
                        // The tag records the panel just added so a later rebind of this row can
                        // remove it. The row root must be a LinearLayout for the addView cast
                        // above.
                        view.setTag(item.controlPanel);

                    } else {
                        // A kept panel whose parent is another row, because the list recycled
                        // rows, is replaced here with a new one, since a view can have only one
                        // parent.
                        if (((LinearLayout) view) != item.controlPanel
                                .getParent()) {
                            item.controlPanel = (RelativeLayout) inflater.inflate(
                                    R.layout.group_list_control, null);
                            ImageView btnToggle = (ImageView) item.controlPanel
                                    .findViewById(R.id.lightmode_toggle);
                            btnToggle.setOnClickListener(new LightModeClickListener(item, this));

                            ImageView fullPicker = (ImageView) item.controlPanel
                                    .findViewById(R.id.full_color_picker);
                            ImageView divider = (ImageView) item.controlPanel
                                    .findViewById(R.id.divider);

                            fullPicker.setOnTouchListener(new SaturationTouchListener(fullPicker,
                                    divider, item, this));

                            // Panel belongs to a recycled row: add a new one
                            ((LinearLayout) view).addView(item.controlPanel);
                            view.setTag(item.controlPanel);
                        }

                        // Update icons
                        ImageView btnToggle = (ImageView) item.controlPanel
                                .findViewById(R.id.lightmode_toggle);
                        ImageView fullPicker = (ImageView) item.controlPanel
                                .findViewById(R.id.full_color_picker);

                        // Light mode shows the color toggle and a black-to-transparent track;
                        // color mode shows the gray-level toggle and the full-saturation track.
                        if (item.lightMode) {
                            btnToggle.setImageResource(R.drawable.light_mode_color);
                            fullPicker.setImageResource(R.drawable.black_to_trans);

                        } else {
                            btnToggle.setImageResource(R.drawable.light_mode_graylevel);
                            fullPicker.setImageResource(R.drawable.full_saturation);
                        }
                    }

                    // Group On/Off
                    View btnGroupOn = view.findViewById(R.id.btn_group_on);
                    View btnGroupOff = view.findViewById(R.id.btn_group_off);

                    // Each button gets its own listener carrying its on/off value.
                    btnGroupOn.setOnClickListener(new PowerClickListener(item, true));
                    btnGroupOff.setOnClickListener(new PowerClickListener(item, false));
                }
            }

            return view;
        }

        private static class ExpandClickListener implements View.OnClickListener {

            private GroupItem item;

            private GroupListAdapter adapter;

            public ExpandClickListener(GroupItem item, GroupListAdapter adapter) {
                this.item = item;
                this.adapter = adapter;
            }

            @Override
            public void onClick(View v) {

                UiHelper.ViewAnimator.playDefault(v).start();

                // Flips the flag and redraws every row, so this row switches between the two
                // button sets.
                item.expanded = !item.expanded;
                adapter.notifyDataSetChanged();
            }

        }

        private static class LightModeClickListener implements View.OnClickListener {

            private GroupItem item;

            private GroupListAdapter adapter;

            public LightModeClickListener(GroupItem item, GroupListAdapter adapter) {
                this.item = item;
                this.adapter = adapter;
            }

            @Override
            public void onClick(View v) {

                UiHelper.ViewAnimator.playDefault(v).start();

                // The mode flips, then the last angle is resent in the new mode to this group.
                // applyColor does nothing until some picker has been touched, because item starts null.
                item.lightMode = !item.lightMode;
                adapter.notifyDataSetChanged();
                // Apply last set value
                if (adapter.touchListener.item != null) {
                    // Retargets the shared listener to this item so the resend uses this group and
                    // its new lightMode.
                    adapter.touchListener.setItem(item);
                }
                adapter.touchListener.applyColor();
            }

        }

        /**
         * Arms the shared ColorWheelTouchListener for one row's panel.
         */
        private static class SaturationTouchListener implements
                View.OnTouchListener {

            private ImageView pickerView;

            private ImageView divider;

            private GroupItem item;

            private GroupListAdapter adapter;

            public SaturationTouchListener(ImageView picker, ImageView divider, GroupItem item,
                    GroupListAdapter adapter) {
                pickerView = picker;
                this.divider = divider;

                this.item = item;
                this.adapter = adapter;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();

                // Only ACTION_DOWN arms the shared listener with this row's track, marker and
                // item; the false return leaves the event unconsumed here.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Down only load-up
                    adapter.touchListener.setTrack(pickerView);
                    adapter.touchListener.setPicker(divider);
                    adapter.touchListener.setItem(item);
                }
                return false;
            }

        }

        // 灯组表全彩画圆圈的监听
        static class ColorWheelTouchListener implements View.OnTouchListener {
            /**
             * Track view whose width sets the angle range; it is null when the listener is
             * disarmed.
             */
            private View track;

            /**
             * Marker moved along the track to show the pick.
             */
            private ImageView picker;

            /**
             * Last computed angle in degrees, read by ColorApplyTask when it runs.
             */
            double angle;

            /**
             * Item of the last armed picker; it is kept after ACTION_UP so applyColor can resend.
             */
            GroupItem item;

            public ColorWheelTouchListener(GroupListAdapter adapter) {
            }

            /**
             * Posts the work to the task pool rather than sending inline. A null item means no
             * picker was ever armed, and nothing is sent.
             */
            public void applyColor() {
                if (item != null) {

                    // Apply
                    TaskPool.getQueue().post(new ColorApplyTask(this));
                }
            }

            public void setTrack(View slide) {
                track = slide;
            }

            public void setPicker(ImageView pick) {
                picker = pick;
            }

            public void setItem(GroupItem item) {
                this.item = item;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                v.performClick();

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    UiHelper.ViewAnimator.playDefault(v).start();
                }

                // Unarmed touches return false so the list handles them normally.
                if (item == null || track == null || picker == null)
                    return false;

                // Release
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Release disarms the track and marker but keeps item and angle for a later
                    // resend.
                    track = null;
                    picker = null;

                } else {

                    // Handle pick on slide and color apply in ONE go
                    int[] location = new int[2];
                    track.getLocationOnScreen(location);

                    // Finger position relative to the track's left edge, in screen pixels.
                    int pickerPos = (int) event.getRawX() - location[0];

                    // Half the marker width is subtracted. For example, a track at x=100 with
                    // width 400 and a marker of width 40 gives maxRange 380, and a touch at raw x
                    // 290 gives pickerPos 190 and angle 180.
                    int maxRange = track.getWidth() - (picker.getWidth() / 2);

                    // 计算角度
                    angle = 360.0 * (pickerPos / (double) maxRange);

                    // angle was set before this check, so a touch outside the track still updates
                    // angle while nothing moves or is sent.
                    if (pickerPos >= 0 && pickerPos <= maxRange) {
                        picker.setTranslationX(pickerPos);

                        Log.i(TAG, "angle:" + angle);

                        // Apply
                        applyColor();
                    }
                }

                // Armed touches are consumed, so the list's own touch handling does not run while
                // picking.
                return true;
            }
        }

        /**
         * Deletes the row's group from both the manager and the list.
         */
        private static class DeleteClickListener implements View.OnClickListener {

            private GroupItem item;

            private GroupListAdapter adapter;

            public DeleteClickListener(GroupItem item, GroupListAdapter adapter) {
                this.item = item;
                this.adapter = adapter;
            }

            @Override
            public void onClick(View v) {
                UiHelper.ViewAnimator.playDefault(v).start();

                // Delete this seq
                CoreData.getInstance().groupManager.removeGroup(item.groupId);
                // The adapter removes by the same GroupItem object it holds, after the manager
                // removal above.
                adapter.remove(item);
                adapter.notifyDataSetChanged();

            }

        }

        private static class SettingsClickListener implements View.OnClickListener {

            private GroupItem item;

            public SettingsClickListener(GroupItem item) {
                this.item = item;
            }

            @Override
            public void onClick(View v) {
                UiHelper.ViewAnimator.playDefault(v).start();

                Intent intent = new Intent(CoreData.activity, ContainerActivity.class);
                // The edit screen reads groupId from this intent, and a value of 0 or more opens
                // that existing group.
                intent.putExtra("fragment_id", 16);
                intent.putExtra("groupId", item.groupId);

                CoreData.activity.startActivity(intent);

            }
        }

        /**
         * Sends to the row's group through a queued task, with on fixed at construction.
         */
        static class PowerClickListener implements View.OnClickListener {

            boolean on = false;

            private GroupItem item;

            public PowerClickListener(GroupItem item, boolean on) {
                this.on = on;
                this.item = item;
            }

            @Override
            public void onClick(View view) {
                // Play click effects
                UiHelper.ViewAnimator.playDefault(view).start();

                // The group is looked up at click time, so a group removed since binding is
                // skipped.
                Group group = CoreData.getInstance().groupManager.getGroup(item.groupId);

                if (group != null) {

                    // The listener itself is passed along, which gives the task its on flag.
                    TaskPool.getQueue().post(new GroupSendTask(this, group));
                }

            }

        }

    }
}
