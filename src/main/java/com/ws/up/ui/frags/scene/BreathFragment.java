/*
 * Shows light breath patterns in a three-column grid and sends the chosen one to the first device
 * group. loadBreaths fills two static lists in step: first the built-in patterns from the UIConfig
 * tables, then the saved custom ones, then blank padding. Each command sits at the same index as
 * its breath, so the listeners need only a position. onResume reloads the lists and sets a new
 * BreathAdapter, whose cells wire up the click, button and layout listeners.
 */
package com.ws.up.ui.frags.scene;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.frame.devices.slaves.StandardSlave.RGBCWContext;
import com.ws.up.frame.devices.slaves.StandardSlave.RGBCWContext.CustomedBreath;
import com.ws.up.ui.config.UIConfig;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.frags.BaseFragment;

import java.util.LinkedList;

public class BreathFragment extends BaseFragment {
	
	static final String TAG = BreathFragment.class.getSimpleName();
	
	private GridView gridView;
	private ImageView addButton;
	
	/**
	 * The icon and label arrays are read at the same index, and their order must match the rows of
	 * UIConfig.breathTables.
	 */
	private static final int iconIds[] = {
		R.drawable.breath_rainbow, R.drawable.breath_rainbow_s, R.drawable.breath_heartbeat,
		R.drawable.breath_heartbeat_rs, R.drawable.breath_heartbeat_gs, R.drawable.breath_heartbeat_bs,
		R.drawable.breath_alarm, R.drawable.breath_twinkle, R.drawable.breath_twinkle_ls,
		R.drawable.breath_green_feel, R.drawable.breath_sunset
	};
	
	private static final int textIds[] = {
		R.string.breath_rainbow, R.string.breath_rainbow_s, R.string.breath_heartbeat,
		R.string.breath_heartbeat_rs, R.string.breath_heartbeat_gs, R.string.breath_heartbeat_bs,
		R.string.breath_alarm, R.string.breath_flash, R.string.breath_flash_ls,
		R.string.breath_green_feel, R.string.breath_sunset
	};
	
	/**
	 * Static so the listener classes can look entries up by grid position; breaths and commands
	 * must keep the same size and order.
	 */
	static final LinkedList<CustomedBreath> breaths = new LinkedList<CustomedBreath>();
	static final LinkedList<StandardSlave.BaseAct> commands = new LinkedList<StandardSlave.BaseAct>();
	/**
	 * Number of real entries; any cell at this index or later is padding.
	 */
	private int customCount = 0;
	
	BreathAdapter adapter;
	int screenWidth;
	/**
	 * Static, so it is shared across fragment instances and set only by the first cell laid out
	 * while it is still 0.
	 */
	static int cellWidth = 0;
	
	public void loadBreaths() {
		
		breaths.clear();
		commands.clear();
		
		// Only as many built-in patterns are built as both the tables and the icon array cover.
		for (int i = 0; i < UIConfig.breathTables.length && i < iconIds.length; i++) {
			CustomedBreath cb = new CustomedBreath();
			cb.name = UiHelper.getStringRes(textIds[i]);
			cb.mode = -128;
			cb.imgUri = UiHelper.getResourceUri(iconIds[i]).toString();
			// Built-in patterns stay disabled, which hides their edit and delete buttons in
			// getView.
			cb.enabled = false;
			
			for (int j = 0; j < UIConfig.breathTables[i].length; j++) {
				// Each table row becomes one node of the pattern.
				cb.nodes.add(new CustomedBreath.NodeConf().setFromArray(UIConfig.breathTables[i][j]));
			}
			breaths.add(cb);
			commands.add(RGBCWContext.fromBreath(cb));
		}
		
		for (CustomedBreath cb : (LinkedList<CustomedBreath>) CoreData.getInstance().uiConfig.customedBreaths) {
			breaths.add(cb);
			commands.add(RGBCWContext.fromBreath(cb));
		}
		
		// pad with empty cells so the last grid row is complete
		customCount = breaths.size();
		// For example, 11 built-in and 2 custom entries give 13; 13%3 is 1, so 2 blanks are added
		// for 15 cells.
		if (customCount%3 != 0) {
			int count = 3 - customCount%3;
			
			for (int i = 0; i < count; i++) {
				CustomedBreath cb = new CustomedBreath();
				breaths.add(cb);
				commands.add(RGBCWContext.fromBreath(cb));
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_breathe, container, false);
		
		gridView = (GridView)v.findViewById(R.id.grid_breathe);
		addButton = (ImageView)v.findViewById(R.id.add_breath);
		
		addButton.setOnClickListener(new AddBreathClickListener(this));
		WindowManager wm = (WindowManager) CoreData.application.getSystemService(Context.WINDOW_SERVICE);
		// Used by ItemLayoutListener to cap the shared cell width at a third of the screen.
		screenWidth = wm.getDefaultDisplay().getWidth();
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up changes to the saved custom list made while the
		// fragment was not showing.
		loadBreaths();
		adapter = new BreathAdapter();
		gridView.setAdapter(adapter);
	}
	
	
	class BreathAdapter extends BaseAdapter {
		
		final BreathFragment fragment = BreathFragment.this;
		
		@Override
		public int getCount() {
			return breaths.size();
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.adapter_breath_grid, null);
			}
			
			// Padding cells keep their grid slot but hide their content.
			if (position >= customCount) {
				convertView.findViewById(R.id.rlViews).setVisibility(View.INVISIBLE);
			}
			else {
				convertView.findViewById(R.id.rlViews).setVisibility(View.VISIBLE);
			}
			
			ImageView icon = (ImageView)convertView.findViewById(R.id.img_breath_type);
			TextView text = (TextView)convertView.findViewById(R.id.tv_breath_name);
			
			icon.setImageURI(Uri.parse(breaths.get(position).imgUri));
			
			// An image URI that yields no drawable falls back to the custom-breath icon.
			if (icon.getDrawable() == null) {
				icon.setImageResource(R.drawable.customed_breath_icon_right);
			}
			
			text.setText(breaths.get(position).name);
			
			
			// A new layout listener is added on each bind; it removes itself after its first call.
			convertView.addOnLayoutChangeListener(new ItemLayoutListener(this, convertView, position, icon));
			
			ImageView edit = (ImageView)convertView.findViewById(R.id.edit);
			ImageView delete = (ImageView)convertView.findViewById(R.id.delete);
			
			ItemButtonListener listener = new ItemButtonListener(this, position);
			
			// Edit and delete buttons show only for enabled entries.
			boolean enabled = breaths.get(position).enabled;
			int visibility = enabled ? View.VISIBLE : View.GONE;
			edit.setVisibility(visibility);
			
			visibility = enabled ? View.VISIBLE : View.GONE;
			delete.setVisibility(visibility);
			
			edit.setOnClickListener(listener);
			delete.setOnClickListener(listener);
			
			convertView.setOnClickListener(new ItemClickListener(this, position));
			return convertView;
		}
		 
	}
	
}
