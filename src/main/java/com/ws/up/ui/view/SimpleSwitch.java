package com.ws.up.ui.view;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ws.up.R;
import com.ws.utils.CallbackDispatcher;

/**
 * A switch view with four states and animated status changes.
 */
public class SimpleSwitch extends ViewGroup {

  /**
   * Main constructor.
   * Call the base constructor and init some data.
   */
  public SimpleSwitch(Context context, AttributeSet attrs, int defStyle) {
    // The attribute is read from the namespace literally named "SimpleSwitch". When it is absent
    // it defaults to true, so the switch starts simple-on. Only the simple-on and off states can
    // be chosen this way.
    super(context, attrs, defStyle);

    if (null != attrs) {
      status = attrs.getAttributeBooleanValue("SimpleSwitch", "isOn", true) ? STATUS_SIMPLE_ON : STATUS_OFF;
    }

    // Inflate the switcher layout:
    LayoutInflater inflater = LayoutInflater.from(context);
    // Inflated without attaching so that listeners can be set on the views first. The content view
    // is added as the only child at the end of the constructor.
    contentView = inflater.inflate(R.layout.cust_view_simple_switch, this, false);

    // Init views:
    dotOnView = (ImageView) contentView.findViewById(R.id.dot_on);
    dotOffView = (ImageView) contentView.findViewById(R.id.dot_off);
    bgOnView = (ImageView) contentView.findViewById(R.id.bg_on);
    bgOffView = (ImageView) contentView.findViewById(R.id.bg_off);
    dotView = contentView.findViewById(R.id.dot);

    // Set listeners:
    bgOnView.setOnTouchListener(touchListener);
    // The listener watches the content view's own bounds, not this group's bounds.
    contentView.addOnLayoutChangeListener(layoutChangeListener);

    // Add the inflated layout:
    addView(contentView);
  }

  /** Convenience constructor. */
  public SimpleSwitch(Context context, AttributeSet attrs) { this(context, attrs, 0); }
  /** Convenience constructor. */
  public SimpleSwitch(Context context) { this(context, null, 0); }

  /**
   * Set state of this SimpleSwitch view.
   * @param index The state index.
   */
  public void setStatus(int index) { setStatusAnimated(index, true); }
  /** Get state of this SimpleSwitch view. */
  public int getStatus() { return status; }

  /** Draw this view. */
  @Override protected void onDraw(Canvas canvas) {
    // Draw the content view:
    contentView.draw(canvas);
  };
  
  /* (non-Javadoc)
   * @see android.view.View#onLayout(boolean, int, int, int, int)
   */
  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Log new bounds:
    Log.i(TAG, "Layout: ltrb = " + left + "," + top + "," + right + "," + bottom);

    // Extend / narrow our dimensions to the view aspect:
    double height = bottom - top;
    double width = right - left;
    double x = 0d;
    double y = 0d;
    // Fits the 288:116 board inside the given box and centres it. For example, 288x200 becomes
    // 288x116 with y = 42, and 400x116 becomes 288x116 with x = 56.
    if (height > width * BOARD_HEIGHT / BOARD_WIDTH) { // Height is too big:
      height = width * BOARD_HEIGHT / BOARD_WIDTH;
      y = (bottom - top - height) / 2d;
    } else { // Height is OK or too small:
      width = height * BOARD_WIDTH / BOARD_HEIGHT;
      x = (right - left - width) / 2d;
    }
    // Layout the inflated content view:
    contentView.layout((int)x, (int)y, (int)(x + width), (int)(y + height));
  }

  /* (non-Javadoc)
   * @see android.view.View#onMeasure(int, int)
   */
  @Override protected void onMeasure(int widthMeasureSpecs, int heightMeasureSpecs) {
    // Only the children get the fitted size. This view keeps the size the base class measured, and
    // onLayout centres the content within it.
    Log.i(TAG, "Measuring: " + widthMeasureSpecs + ", " + heightMeasureSpecs);
    // First call the base class, we need its measured dimensions:
    super.onMeasure(widthMeasureSpecs, heightMeasureSpecs);

    // Get the measured board dimensions prior to modification:
    double boardWidth = getMeasuredWidth();
    double boardHeight = getMeasuredHeight();
    Log.i(TAG, "Measured board and set to children: " + boardWidth + ", " + boardHeight);

    // Extend / narrow our dimensions to the panel aspect:
    if (boardHeight > boardWidth * BOARD_HEIGHT / BOARD_WIDTH) { // Height is too big:
      boardHeight = boardWidth * BOARD_HEIGHT / BOARD_WIDTH;
    } else { // Height is OK or too small:
      boardWidth = boardHeight * BOARD_WIDTH / BOARD_HEIGHT;
    }
    
    // Keep the modes of the given specs:
    int modeWidth = MeasureSpec.getMode(widthMeasureSpecs);
    int modeHeight = MeasureSpec.getMode(heightMeasureSpecs);
    // The incoming modes are kept, so an UNSPECIFIED spec passes the fitted size on only as a
    // hint.
    int specWidth = MeasureSpec.makeMeasureSpec((int)boardWidth, modeWidth);
    int specHeight = MeasureSpec.makeMeasureSpec((int)boardHeight, modeHeight);
    
    // Apply the calculated dimensions to all the children:
    for (int i=0; i<getChildCount(); i++) {
      measureChild(getChildAt(i), specWidth, specHeight);
    }
  }
  
  /**
   * Indexes outside 0 to 3 are ignored without notice. The status is stored at once, so getStatus
   * returns the new value before the animation runs. The animation is posted to the main looper,
   * so it always runs later on the UI thread, even when called from the UI thread.
   */
  public void setStatusAnimated(final int index, boolean animated) {
    // EXIT: Invalid status:
    if (index < 0 || index >= STATUS_COUNT) return;

    Log.i(TAG, "SimpleSwitch changed status: " + getStatus() + " -> " + index);
    // Cache the previous state:
    final int previousStatus = status;
    // Save the status:
    status = index;
    // Animate the change:
    new Handler(Looper.getMainLooper()).post(new SwitchAnimator(this, animated, index, previousStatus));
  }
  
  /** A delegate for status change notifications. */ 
  public static class StatusListener {
    /**
     * The default is empty, so subclasses override only what they need.
     */
    public void onStatusChanged(int oldStatus, int newStatus, SimpleSwitch simpleSwitch) {}
  };

  /** Dispatches changed status to all the listeners. */
  public CallbackDispatcher statusListeners = new CallbackDispatcher();
  /** Status of this switcher. */
  int status = STATUS_SIMPLE_ON;
  
  AnimatorSet onAnimatorSet = new AnimatorSet();
  AnimatorSet offAnimatorSet = new AnimatorSet();
  AnimatorSet currentAnimatorSet = null;
  
  /** The {@link View.OnTouchListener} that handles switcher touches. */
  private View.OnTouchListener touchListener = new SwitchTouchListener(this);
  
  /** Listens to layout changes of the content view. */
  private final OnLayoutChangeListener layoutChangeListener = new SwitchLayoutChangeListener(this);

  /** The inflated content view. */
  private View contentView;
  
  /** The <I>ON</I> state image view. */
  ImageView dotOnView;
  /** The <I>OFF</I> state image view. */
  ImageView dotOffView;
  /** The <I>ON</I> background image view. */
  ImageView bgOnView;
  /** The <I>OFF</I> background image view. */
  ImageView bgOffView;
  /** The dot container view. */
  View dotView;

  /** The static TAG. */
  static final String TAG = SimpleSwitch.class.getSimpleName();

  /** The number of the SimpleSwitch states. */
  private static final int STATUS_COUNT = 4;
  /** SimpleSwitch <I>simple-on</I> state. */
  private static final int STATUS_SIMPLE_ON = 1;
  /** SimpleSwitch <I>off</I> state. */
  private static final int STATUS_OFF = 3;

  /** Width of the switch board aspect. */
  private static final double BOARD_WIDTH = 288.0;
  /** Height of the switch board aspect. */
  private static final double BOARD_HEIGHT = 116.0;

}
