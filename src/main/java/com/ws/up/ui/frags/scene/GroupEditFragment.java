/*
 * Lets the user name a group and pick which bulbs belong to it, then writes the result back to the
 * group manager. onCreateView reads a groupId from the launching intent and either loads that
 * group or builds a new one under the next free id. onResume then fills the name box and bulb
 * list, once per view. Each BulbItem in bulbItems is shared with the adapter and its row listener,
 * so tapping a row changes the same flag saveGroup reads. Saving validates the input, resets the
 * group, re-adds the selected ids and finishes the activity.
 */
package com.ws.up.ui.frags.scene;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.up.frame.devices.BaseDevice;
import com.ws.up.frame.group.Group;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.frags.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The fragment implementation for group edit UI.
 * 
 * @see {@link BaseFragment}      
 */
public class GroupEditFragment extends BaseFragment implements View.OnClickListener {
    static private String TAG = GroupEditFragment.class.getSimpleName();

    private TextView cancelView;

    private TextView addView;

    private ListView bulbList;

    private EditText nameInput;

    private BulbListAdapter adapter;

    /**
     * -1 means no group was passed; onCreateView then replaces it with a freshly allocated id.
     */
    private int groupId = -1;

    /**
     * Stays null when the passed id has no group, which makes onResume finish the activity.
     */
    private Group group = null;

    /**
     * Whether the current view has been filled from the group, so a resume keeps the user's edits.
     */
    private boolean viewFilled = false;

    /**
     * The adapter holds these same items by reference, so row taps change these very objects.
     */
    private List<BulbItem> bulbItems = new ArrayList<BulbItem>();

    /**
     * 刷新灯泡列表数据
     */
    private void refreshBulbList() {

        // Requires group to be non-null; it is only called from onResume after that check.
        Log.i(TAG, "onl count:" + group.getItemCount());

        HashMap<UniId, BulbItem> bulbs = new HashMap<UniId, GroupEditFragment.BulbItem>();

        // Convert to BulbItem, initial selection status
        for (UniId id : (Set<UniId>) CoreData.getInstance().idManager.getIdsOfType(3)) {

            // Every id of type 3 starts unselected, and the map keeps one item per id.
            bulbs.put(id, new BulbItem(id, false));
        }

        // Group members whose id is not in that set find no item and are skipped, so they are not
        // shown and a later save drops them.
        for (GroupCtrlItem item : (List<GroupCtrlItem>) group.getItems()) {

            BulbItem bItem = bulbs.get(item.getId());
            if (bItem != null)
                bItem.selected = true;
        }

        bulbItems.clear();
        // The order comes from HashMap iteration, so the list is not sorted by id or name.
        bulbItems.addAll(bulbs.values());
        bulbs.clear();

        adapter.clear();
        adapter.addAll(bulbItems);
        adapter.notifyDataSetChanged();
    }

    /**
     * 取消编辑
     */
    private void cancelEdit() {
        getActivity().finish();
    }

    /**
     * 提交灯组数据
     */
    private void saveGroup() {

        String groupName = nameInput.getText().toString();
        // Both checks run before anything on the group changes, so a rejected save leaves the
        // group as it was.
        if (groupName == null || groupName.length() < 1) {
            // Show toast, name empty
            Toast.makeText(getActivity(), R.string.group_name_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // Check at least ONE selected before committing
        int selectedCount = 0;
        // For example, three bulbs with none selected give 0, show the toast and return.
        for (int i = 0; i < bulbItems.size(); i++) {
            if (bulbItems.get(i).selected)
                selectedCount++;
        }
        if (selectedCount == 0) {
            // Show toast, one more select
            Toast.makeText(getActivity(), R.string.select_at_least_a_bulb,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Update group name
        group.setName(groupName);

        // Reset and re-add
        group.reset();
        // After the reset, only items ticked in the list are re-added, each as a new UniId built
        // from the item's long value.
        for (BulbItem item : bulbItems) {
            if (item.selected) {
                // Add
                Log.i(TAG, "Add a new id to group: " + groupId + ", id: " + item.id);

                group.addItem(new GroupCtrlItem(new UniId(item.id.getLong())));
            }

        }
        Log.i(TAG, "items added: " + group.getItemCount());

        // Add or update
        CoreData.getInstance().groupManager.addGroup(group);

        // Finish activity
        getActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_group_add_bulbs, container, false);

        cancelView = (TextView) view.findViewById(R.id.tv_cancle_op);
        addView = (TextView) view.findViewById(R.id.tv_add_op);
        bulbList = (ListView) view.findViewById(R.id.bulbs_available);
        nameInput = (EditText) view.findViewById(R.id.edt_group_name);

        cancelView.setOnClickListener(this);
        addView.setOnClickListener(this);

        adapter = new BulbListAdapter(getActivity(), R.layout.frag_group_bulb_listitem);
        bulbList.setAdapter(adapter);
        // A new view must be filled again on the next resume.
        viewFilled = false;

        // Updating current group according to Intent value
        groupId = getActivity().getIntent().getIntExtra("groupId", -1);
        Log.i(TAG, "Edit Group ID: " + groupId);

        // An absent extra gives -1, which takes the new group branch.
        if (groupId >= 0) {

            group = CoreData.getInstance().groupManager.getGroup(groupId);

        } else {
            // New group: allocate an id
            groupId = CoreData.getInstance().groupManager.nextFreeId();

            // This fragment only hands the group to the manager through addGroup in saveGroup.
            group = new Group(groupId, UiHelper.getStringRes(R.string.default_group_name));
        }

        setActivityFlag(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Assert that group is valid
        if (group != null) {
            if (!viewFilled) {
                // Update group name and select-all
                nameInput.setText(group.getName());
                nameInput.setSelectAllOnFocus(true);
                nameInput.requestFocus();

                refreshBulbList();
                viewFilled = true;
            }

        } else {
            // Reached when an existing id was passed but the manager has no such group.
            Log.i(TAG, "Failed to launch edit for groupId: " + groupId + ", null currGroup..");
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        UiHelper.ViewAnimator.playDefault(v).start();

        // Both buttons share this listener, and the view id picks cancel or save.
        int id = v.getId();
        if (id == R.id.tv_cancle_op) {
            cancelEdit();
        } else if (id == R.id.tv_add_op) {
            saveGroup();
        }
    }

    // ////////////////////////////////////////////////////

    static class BulbItem {

        public UniId id = new UniId(0L);

        public boolean selected = false;

        public BulbItem(UniId id, boolean selected) {
            this.id = id;
            this.selected = selected;
        }
        
        @Override
        public boolean equals(Object o)
        {
            return hashCode() == o.hashCode();
        }
        
        @Override
        public int hashCode()
        {
            return id.hashCode();
        }
    }

    /**
     * Binds BulbItem rows, taking the device name from the id manager and an on/off icon from the
     * selection flag.
     */
    static class BulbListAdapter extends ArrayAdapter {
        private Activity activity;

        private LayoutInflater layoutInflater;

        public BulbListAdapter(Context context, int bulbItemLayout) {
            super(context, bulbItemLayout);
            activity = (Activity) context;
            layoutInflater = activity.getLayoutInflater();
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; otherwise it inflates a new one.
            View view = convertView;
            if (view == null) {
                view = layoutInflater.inflate(R.layout.frag_group_bulb_listitem, null);
            }

            TextView nameView = (TextView) view.findViewById(R.id.bulb_name);
            ImageView bulbIcon = (ImageView) view.findViewById(R.id.bulb_icon);

            BulbItem item = (BulbItem) getItem(position);

            // Device name for this item
            BaseDevice d = CoreData.getInstance().idManager.getDevice(item.id);

            // Without a matching device the name text is left as it was, which in a recycled row
            // is the previous item's name.
            if (d != null) {
                nameView.setText(d.getName());
            }
            // The icon follows the flag, and the row's click listener is recreated on every bind
            // so a recycled row toggles the item it now shows.
            bulbIcon.setImageResource(item.selected ? R.drawable.bulb_on : R.drawable.bulb_off);

            // Listener toggles image and change selection status
            view.setOnClickListener(new BulbClickListener(this, bulbIcon, item));

            return view;
        }

    };

}
