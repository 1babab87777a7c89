/*
 * A grid of light breathing effects. The built-in effects are built from UIConfig.breathTables,
 * and the custom effects come from the saved UI config. reloadBreaths fills two parallel lists,
 * breaths and the commands made from them, and populateGrid lays out one cell per breath in three
 * columns. Tapping a cell sends its command to the first device group on the task queue. Custom
 * breaths also get edit and delete buttons, and the add button opens the editor fragment.
 */
package com.ws.up.ui.breathe;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.devices.slaves.StandardSlave;
import com.ws.up.frame.devices.slaves.StandardSlave.RGBCWContext;
import com.ws.up.ui.config.UIConfig;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.frags.BaseFragment;
import com.ws.up.ui.frags.scene.BreathEditFragment;
import com.ws.up.ui.view.DraggableGridLayout;
import com.ws.utils.TaskPool;

import java.util.LinkedList;

public class BreatheFragment extends BaseFragment {
	private static final String TAG = BreatheFragment.class.getSimpleName();

	/**
	 * The icons and name strings are parallel by index, and index i also matches
	 * UIConfig.breathTables[i].
	 */
	private static final int breathIcons[] = { R.drawable.breath_rainbow,
			R.drawable.breath_rainbow_s, R.drawable.breath_heartbeat,
			R.drawable.breath_heartbeat_rs, R.drawable.breath_heartbeat_gs,
			R.drawable.breath_heartbeat_bs, R.drawable.breath_alarm,
			R.drawable.breath_twinkle, R.drawable.breath_twinkle_ls,
			R.drawable.breath_green_feel, R.drawable.breath_sunset };
	
	private static final int breathNames[] = { R.string.breath_rainbow,
		R.string.breath_rainbow_s, R.string.breath_heartbeat,
		R.string.breath_heartbeat_rs, R.string.breath_heartbeat_gs,
		R.string.breath_heartbeat_bs, R.string.breath_alarm,
		R.string.breath_flash, R.string.breath_flash_ls,
		R.string.breath_green_feel, R.string.breath_sunset };
	
	private RelativeLayout rootLayout;
	private ScrollView scrollView;
	
	private DraggableGridLayout gridView;
	
	private int screenWidth = 0;
	
	/**
	 * breaths and breathCommands stay aligned by index: populateGrid takes the command for the
	 * breath at position i from breathCommands.get(i).
	 */
	private final static LinkedList<RGBCWContext.CustomedBreath> breaths = new LinkedList<>();
	private final static LinkedList breathCommands = new LinkedList<>();
	/**
	 * Both lists are rebuilt from scratch. The built-ins come first, capped by the shorter of
	 * breathTables and breathIcons, and the saved custom breaths follow in their stored order.
	 */
	private void reloadBreaths() {
		breaths.clear();
		breathCommands.clear();
		for (int _i = 0; _i < UIConfig.breathTables.length && _i < breathIcons.length; _i++) {
			RGBCWContext.CustomedBreath _b = new RGBCWContext.CustomedBreath();
			_b.name = UiHelper.getStringRes(breathNames[_i]);
			_b.mode = -128;
			_b.imgUri = UiHelper.getResourceUri(breathIcons[_i]).toString();
			// Built-ins are left disabled, which populateGrid reads as "no custom icon and no edit
			// or delete buttons".
			_b.enabled = false;
			
			for (int _j = 0; _j < UIConfig.breathTables[_i].length; _j++) {
				// Each row of the table becomes one node of the breath, in table order.
				_b.nodes.add(new RGBCWContext.CustomedBreath.NodeConf().setFromArray(UIConfig.breathTables[_i][_j]));
			}
			
			breaths.add(_b);
			breathCommands.add(RGBCWContext.fromBreath(_b));
		}
		
		for (RGBCWContext.CustomedBreath _cb : (LinkedList<RGBCWContext.CustomedBreath>) CoreData.getInstance().uiConfig.customedBreaths) {
			breaths.add(_cb);
			breathCommands.add(RGBCWContext.fromBreath(_cb));
			Log.i(TAG, "#### added a custom breath node!");
		}
		
		gridView.removeAllViews();
		// Each grid column is a third of the screen width; for a 1080 px screen a cell is 360 px
		// and its icon is 240 px square.
		final int _size = screenWidth / 3;
		// The post runs the fill on the grid's message queue, after the views have been removed.
		gridView.post(() -> populateGrid(_size));
	}
	
	/**
	 * The edit button hands the breath to the editor and opens fragment 20. The delete button
	 * removes it from the saved config and its cell from the grid, and sets the activity flag. The
	 * in-memory lists keep the entry until the next reload.
	 */
	void handleBreathClick(RGBCWContext.CustomedBreath theBreath, RelativeLayout block, View v) {
		UiHelper.ViewAnimator.playDefault(v).start();
		
		switch (v.getId()) {
			case R.id.edit: {
				BreathEditFragment.setBreathToEdit(theBreath);
				UiHelper.openFragment(20);
				break;
			}
			case R.id.delete: {
				CoreData.getInstance().uiConfig.customedBreaths.remove(theBreath);
				gridView.removeCellView(block);
				setActivityFlag(true);
				break;
			}
		}
	}
	
	/**
	 * _i counts the cells and serves as the breath's index in breathIcons, in breathCommands and
	 * in the grid position.
	 */
	void populateGrid(int cellWidth) {
		int _i = 0;
		for (RGBCWContext.CustomedBreath _breath : breaths) {
			final RelativeLayout _block = new RelativeLayout(getActivity());
			
			_block.setId(R.id.rl_block);

			ImageView _icon = new ImageView(getActivity());
			_icon.setId(R.id.iv_icon);
			_icon.setScaleType(ScaleType.FIT_XY);
			
			if (_breath.enabled) {
				UiHelper.setImageFromRaw(getActivity(), R.drawable.customed_breath_icon,
						_icon);
			} else {
				UiHelper.setImageFromRaw(getActivity(), breathIcons[_i], _icon);
				Log.d(TAG, "breath.imgUri=" + _breath.imgUri.toString());
			}
			LayoutParams _lp = new LayoutParams(
					cellWidth * 2 / 3,
					cellWidth * 2 / 3);
			_lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			_lp.setMargins(0, UiHelper.dpToPxRounded(10), 0, 0);
			_block.addView(_icon, _lp);

			TextView _text = new TextView(getActivity());
			_text.setText(_breath.name);
			_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			_text.setGravity(Gravity.CENTER_HORIZONTAL);
			LayoutParams _lpText = new LayoutParams(cellWidth,
					LayoutParams.WRAP_CONTENT);
			_lpText.addRule(RelativeLayout.BELOW, R.id.iv_icon);
			_lpText.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			_lpText.setMargins(0, UiHelper.dpToPxRounded(3), 0, 0);
			_block.addView(_text, _lpText);
			
			// The edit and delete buttons are added only for enabled breaths.
			if (_breath.enabled) {
				ImageView _left = new ImageView(getActivity()), _right = new ImageView(getActivity());
								
				_left.setScaleType(ScaleType.FIT_XY);
				_right.setScaleType(ScaleType.FIT_START);
				
				_left.setImageResource(R.drawable.icon_more_color);
				_right.setImageResource(R.drawable.icon_light_exit);
				
				_left.setId(R.id.edit);
				_right.setId(R.id.delete);
				
				LayoutParams _lpLeft = new LayoutParams(
						UiHelper.dpToPxRounded(32),
						UiHelper.dpToPxRounded(32));
				_lpLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				_lpLeft.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				_block.addView(_left, _lpLeft);
				
				LayoutParams _lpRight = new LayoutParams(
						UiHelper.dpToPxRounded(32),
						UiHelper.dpToPxRounded(32));
				// Delete sits at the top-left corner and edit at the bottom-left corner of the
				// block.
				_lpRight.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				_lpRight.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				_block.addView(_right, _lpRight);
				
				// One listener serves both buttons, and handleBreathClick tells them apart by view
				// id.
				OnClickListener _leftRightClickListener = v -> handleBreathClick(_breath, _block, v);
				
				_left.setOnClickListener(_leftRightClickListener);
				_right.setOnClickListener(_leftRightClickListener);
			}
			
			final StandardSlave.BaseAct _command = (StandardSlave.BaseAct) breathCommands.get(_i);
			_block.setOnClickListener(v -> sendAndAnimate(_command, _block, v));

			DraggableGridLayout.CellInfo _cell = new DraggableGridLayout.CellInfo(0);
			_cell.spanX = 1;
			_cell.spanY = 1;
			// Cells fill three columns row by row; for example _i = 4 lands at column 1, row 1.
			_cell.posX = _i % 3;
			_cell.posY = _i / 3;
			
			_block.setTag(_cell);
			gridView.addCellView(_block);

			_i++;
		}
	}
	
	/**
	 * The add button opens the same fragment 20 as edit, but without choosing a breath first.
	 */
	static void playClickAnimation(View v) {
		UiHelper.ViewAnimator.playDefault(v).start();
		UiHelper.openFragment(20);
	}
	
	static void sendBreath(StandardSlave.BaseAct breathCmd) {
		// Sent without a callback, so the result of the send is not reported back.
		CoreData.getFirstGroup().sendAsync(breathCmd, null);
	}
	
	/**
	 * The send is queued off the UI thread, while the press animation plays on the calling thread.
	 */
	static void sendAndAnimate(StandardSlave.BaseAct breathCmd, RelativeLayout layout, View v) {
		TaskPool.getQueue().post(() -> sendBreath(breathCmd));
		UiHelper.ViewAnimator.playDefault(layout).start();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is kept across view recreations, so the grid and its scroll container are
		// built only once.
		if (rootLayout != null) {
		} else {
			rootLayout = (RelativeLayout) inflater.inflate(
					R.layout.frag_breathe_new, container, false);
			scrollView = (ScrollView)rootLayout.findViewById(R.id.svRoot);
			scrollView.setFillViewport(true);
			int _margin = UiHelper.dpToPxRounded(6);
			scrollView.setPadding(_margin, _margin, _margin, _margin);
			gridView = new DraggableGridLayout(getActivity(), 3, false);
			gridView.setNoEditing(true);
			gridView.showGrid();
			scrollView.addView(gridView);
			gridView.setParentScrollView(scrollView);
			
			WindowManager wm = (WindowManager)CoreData.application.getSystemService(Context.WINDOW_SERVICE);
			// The raw display width in pixels; reloadBreaths divides it into three columns.
			screenWidth = wm.getDefaultDisplay().getWidth();
			Log.i(TAG, "screen width:" + screenWidth);
			
			rootLayout.findViewById(R.id.add_breath).setOnClickListener(v -> playClickAnimation(v));
		}
		return rootLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Reloading on every resume picks up breaths that were added, edited or deleted in the
		// editor.
		reloadBreaths();
	}
}
