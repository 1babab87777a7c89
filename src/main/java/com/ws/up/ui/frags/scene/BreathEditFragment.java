/*
 * Edits a custom breath, which is a list of colour nodes, each with hue, saturation, brightness,
 * transition time and keep time. onCreateView works on copy() of the static breathToEdit, or
 * builds a one-node breath when that is null. BreathAdapter shows one row per node and gives each
 * row's clickable views to a BreathNodeClickListener. A shared board then shows either the colour
 * picker or the time slider, animated in by showAnimator and out by hideAnimator. The chosen
 * colour or slider progress is written to the selected node through applyColor or applyTime.
 */
package com.ws.up.ui.frags.scene;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ws.up.R;
import com.ws.up.frame.devices.slaves.StandardSlave.RGBCWContext.CustomedBreath;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.frags.BaseFragment;
import com.ws.up.ui.view.SimpleColorPicker;
import com.ws.utils.Util;

/**
 * 渐变编辑界面Fragment
 */
public class BreathEditFragment extends BaseFragment {
  private static final String TAG = BreathEditFragment.class.getSimpleName();
  /** 待编辑的呼吸完整数据, 必须通过{@link #setBreathToEdit(CustomedBreath)}设置待编辑数据<br/>
   * 若为null则指示待创建整份数据
   */
  static CustomedBreath breathToEdit = null;
  private ListView nodeList;
  TextView nameView;
  private TextView cancelButton;
  private TextView addButton;
  SimpleColorPicker colorPicker;
  View paramAdjBoard;
  BreathAdapter adapter = new BreathAdapter();
  /** 当前编辑数据 */
  CustomedBreath breath = null;
  private TextView confirmButton;
  /**
   * Both sets are filled once in onCreateView and restarted on every show or hide.
   */
  private AnimatorSet showAnimator = new AnimatorSet(), hideAnimator = new AnimatorSet();
  /** 时间调节 */
  private View timeSliderBoard;
  private TextView timeTip, timeValue;
  /**
   * Range 0..1000000, set in onCreateView to match BreathAdapter.progressScale.
   */
  SeekBar timerSeeker;

  /**
   * Shows the colour picker and hides the time slider. Alpha is set to 0 first, and showAnimator
   * always starts its alpha and scale from 0.
   */
  final void showParamBoard(){
    timeSliderBoard.setVisibility(View.INVISIBLE);
    colorPicker.setVisibility(View.VISIBLE);
    paramAdjBoard.setAlpha(0);
    showAnimator.start();
  }

  /**
   * Switches the board to the time slider and labels it by adapter.timeEditMode: 1 means keep
   * time, any other value means transition time. timeValue is then filled from the seek bar's
   * current progress before the board animates in.
   */
  final void showTimeSlider(){
    colorPicker.setVisibility(View.INVISIBLE);
    timeSliderBoard.setVisibility(View.VISIBLE);
    timeTip.setText(UiHelper.getStringRes(adapter.timeEditMode == 1 ?
        R.string.breath_keep_time_prefix : R.string.breath_trans_time_prefix) + ": ");
    adapter.setTimeProgress(timerSeeker.getProgress());
    showAnimator.start();
  }
  /** 隐藏参数调节板 */
  final void hideParamBoard(){
    hideAnimator.start();
  }

  /**
   * onCreateView reads breathToEdit only once, so this must be called before the fragment's view
   * is created.
   */
  public static void setBreathToEdit(CustomedBreath pBreathData){
    breathToEdit = pBreathData;
  }

  /**
   * Rows are the nodes of breathData, which must be set before the list asks for a count.
   * colorNodeIndex, timeNodeIndex and timeEditMode hold the one pending edit, and applyColor and
   * applyTime reset them to -1.
   */
  final class BreathAdapter extends BaseAdapter{
    final BreathEditFragment fragment = BreathEditFragment.this;
    /** 滑块的进度放大因子 */
    double progressScale = 1000000;
    /** 保持时间的放大因子 */
    double keepScale = 20;
    /** 渐变时间的放大因子 */
    double transScale = 10;
    /** 与当前界面关联的呼吸数据 */
    public CustomedBreath breathData = null;
    /** 当前正在编辑的颜色节点  -1代表无编辑 */
    public int colorNodeIndex = -1;
    /** 当前正在编辑的时间节点  -1代表无编辑   若为0，则编辑渐变时间  若为1，则编辑保持时间 */
    public int timeNodeIndex = -1, timeEditMode = -1;

    public void setTimeProgress(int pProgress){
      // Nothing is shown while no time field is selected.
      if(timeEditMode < 0)
        return;
      // Progress maps linearly to progress / 1000000 times 10 for transition time or times 20 for
      // keep time. So progress 250000 shows " 2.5" in transition mode and " 5.0" in keep mode, one
      // decimal with a leading space.
      timeValue.setText(String.format("% 3.1f", pProgress / progressScale * (timeEditMode == 0 ? transScale : keepScale)));
    }

    /** 为已选中的节点提供相应颜色 */
    public void applyColor(Util.UIColor pColor){
      // The index is checked against the current node count, so a selection pointing past the end
      // is ignored.
      if(colorNodeIndex >= 0 && colorNodeIndex < breathData.nodes.size()){
        ((CustomedBreath.NodeConf) breathData.nodes.get(colorNodeIndex)).hue = pColor.getHue();
        ((CustomedBreath.NodeConf) breathData.nodes.get(colorNodeIndex)).sat = pColor.getSaturation();
        ((CustomedBreath.NodeConf) breathData.nodes.get(colorNodeIndex)).colorBrt = pColor.getBrightness();
        Log.i(TAG, "Update color: " + pColor);
        adapter.notifyDataSetChanged();
      }else
        Log.i(TAG, "Update color passed... ");
      // Cleared whether or not the colour was applied, so a later pick does nothing until
      // colorNodeIndex is set again.
      colorNodeIndex = -1;
    }
    /** 为已选中的节点提供相应时间参数 */
    public void applyTime(int progress) {
      // Uses the same mapping as setTimeProgress, so the stored value equals the value shown. Mode
      // 0 writes transTime and any other non-negative mode writes keepTime.
      if (timeNodeIndex >= 0 && timeNodeIndex < breathData.nodes.size() && timeEditMode >= 0) {
        if (timeEditMode == 0)
          ((CustomedBreath.NodeConf) breathData.nodes.get(timeNodeIndex)).transTime = progress / progressScale * transScale;
        else
          ((CustomedBreath.NodeConf) breathData.nodes.get(timeNodeIndex)).keepTime = progress / progressScale * keepScale;
        Log.i(TAG, "Update transTime: " + ((CustomedBreath.NodeConf) breathData.nodes.get(timeNodeIndex)).transTime + ", keepTime: " +
            ((CustomedBreath.NodeConf) breathData.nodes.get(timeNodeIndex)).keepTime);
        adapter.notifyDataSetChanged();
      } else
        Log.i(TAG, "Update transTime passed... ");
      // Both selectors are reset even when nothing was applied.
      timeNodeIndex = -1;
      timeEditMode = -1;
    }

    @Override
    public int getCount() {
      return breathData.nodes.size();
    }

    @Override
    public Object getItem(int position) {
      return breathData.nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**  普通过渡节点时间支持调整, 保持时间支持调整, 颜色支持调整<br/>
     * 支持添加节点, 支持删除节点
     * */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Rows are recycled, so a view is inflated only when none is given. Labels, marks, colour
      // and listeners are all set again below for the new position, so nothing carries over from a
      // row's last use.
      if(convertView == null){
        convertView = View.inflate(getActivity(), R.layout.edit_breath_list_item, null);
        convertView.setOnClickListener(null);
      }
      CustomedBreath.NodeConf nodeConf = (CustomedBreath.NodeConf) breathData.nodes.get(position);
      TextView transTimeLabel = (TextView)convertView.findViewById(R.id.trans_time_label),
          keepTimeLabel = (TextView)convertView.findViewById(R.id.keep_time_label);

      transTimeLabel.setText(UiHelper.getStringRes(R.string.breath_trans_time_prefix) + ": " + String.format("% 3.1f", nodeConf.transTime));
      keepTimeLabel.setText(UiHelper.getStringRes(R.string.breath_keep_time_prefix) + ": " + String.format("% 3.1f", nodeConf.keepTime));
      ImageView colorBlock = (ImageView)convertView.findViewById(R.id.color_block),
          addNodeButton = (ImageView)convertView.findViewById(R.id.add_breath_node),
          deleteNodeButton = (ImageView)convertView.findViewById(R.id.delete_node),
          startMark = (ImageView)convertView.findViewById(R.id.start),
          endMark = (ImageView)convertView.findViewById(R.id.end);
      // The start mark shows only on the first row and the end mark only on the last, so a
      // single-node breath shows both.
      startMark.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
      endMark.setVisibility(position == getCount() - 1 ? View.VISIBLE : View.GONE);
      colorBlock.setImageDrawable(new UiHelper.ColorFilterHelper().tintFrom(new Util.UIColor(
          nodeConf.hue, nodeConf.sat, nodeConf.colorBrt
      )).renderDrawable(R.drawable.num_circle_light));
      // A new listener is made on every bind and carries this row's position and node, so a
      // recycled view acts on the node it now shows.
      BreathNodeClickListener nodeClickListener = new BreathNodeClickListener(this, position, nodeConf);
      colorBlock.setOnClickListener(nodeClickListener);
      transTimeLabel.setOnClickListener(nodeClickListener);
      keepTimeLabel.setOnClickListener(nodeClickListener);
      addNodeButton.setOnClickListener(nodeClickListener);
      deleteNodeButton.setOnClickListener(nodeClickListener);
      endMark.setOnClickListener(nodeClickListener);
      return convertView;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View foregroundView = inflater.inflate(R.layout.frag_define_breath, container, false);

    // With no breath given, the new breath starts with one node filled by setFromArray.
    if(breathToEdit != null)
      breath = breathToEdit.copy();
    else {
      breath = new CustomedBreath();
      breath.nodes.add(new CustomedBreath.NodeConf().setFromArray(new double[]{0, 0.95, 0.90, 2, 2}));
    }

    nameView = (TextView)foregroundView.findViewById(R.id.edit_breath_name);
    nameView.setText(breath.name);
    nameView.addTextChangedListener(new InputTextWatcher(this));
    cancelButton = (TextView)foregroundView.findViewById(R.id.tv_cancle_op);
    addButton = (TextView)foregroundView.findViewById(R.id.tv_add_op);
    cancelButton.setOnClickListener(clickListener);
    addButton.setOnClickListener(clickListener);

    // Must be set before setAdapter, because getCount reads breathData.nodes.
    adapter.breathData = breath;
    nodeList = (ListView)foregroundView.findViewById(R.id.edit_list);
    nodeList.setAdapter(adapter);
    colorPicker = (SimpleColorPicker)foregroundView.findViewById(R.id.color_picker);
    colorPicker.notifier.add(new ColorPickListener(this));
    colorPicker.setMode(0);

    paramAdjBoard = foregroundView.findViewById(R.id.param_adj_board);
    // The board starts invisible; showParamBoard and showTimeSlider only start the animator and do
    // not change its visibility.
    paramAdjBoard.setVisibility(View.INVISIBLE);
    paramAdjBoard.setOnClickListener(clickListener);
    confirmButton = (TextView)paramAdjBoard.findViewById(R.id.confirm);
    confirmButton.setOnClickListener(clickListener);

    // Show runs from 0 to 1. Hide reads its start values from the board's alpha and scale at this
    // moment and runs to 0. Each lasts 300 ms.
    showAnimator.playTogether(
        ObjectAnimator.ofFloat(paramAdjBoard, "alpha", 0, 1),
        ObjectAnimator.ofFloat(paramAdjBoard, "scaleX", 0, 1),
        ObjectAnimator.ofFloat(paramAdjBoard, "scaleY", 0, 1)
    );
    showAnimator.setDuration(300);

    hideAnimator.playTogether(
        ObjectAnimator.ofFloat(paramAdjBoard, "alpha", paramAdjBoard.getAlpha(), 0),
        ObjectAnimator.ofFloat(paramAdjBoard, "scaleX", paramAdjBoard.getScaleX(), 0),
        ObjectAnimator.ofFloat(paramAdjBoard, "scaleY", paramAdjBoard.getScaleY(), 0)
    );
    hideAnimator.setDuration(300);
    Animator.AnimatorListener hideListener = new HideAnimatorListener(this), showListener = new ShowAnimatorListener(this);
    hideAnimator.addListener(hideListener);
    showAnimator.addListener(showListener);

    timeSliderBoard = foregroundView.findViewById(R.id.time_slider_board);
    timeTip = (TextView)foregroundView.findViewById(R.id.time_tip);
    timeValue = (TextView)foregroundView.findViewById(R.id.time_value);
    timerSeeker = (SeekBar)foregroundView.findViewById(R.id.timer_seeker);
    timerSeeker.setOnSeekBarChangeListener(new BrightnessSeekListener(this));
    // Must match progressScale in BreathAdapter, or the shown and stored times stop matching the
    // slider.
    timerSeeker.setMax(1000000);

    return foregroundView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // breath is null only after n() has run. In that case getActivity().finish() is called instead of
    // refreshing the list.
    if (breath == null)
      getActivity().finish();
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onDestroy() {
    breath = null;
    // Clears the static value, so the next fragment opened without setBreathToEdit builds a new
    // breath.
    breathToEdit = null;
    super.onDestroy();
  }

  /**
   * A field initialiser, so it already exists when onCreateView attaches it to the buttons and the
   * board.
   */
  private View.OnClickListener clickListener = new MainClickListener(this);
}
