/*
 * Provides static UI utilities over state that init stores: density conversions, preference ints,
 * toasts posted to the main looper, raw images and sounds, resource URIs, and starting a container
 * activity for a fragment id. init must run first, because most methods dereference appContext,
 * mainHandler or displayMetrics; only the toast methods check for null, and they skip silently.
 * ViewAnimator builds a phased AnimatorSet whose AnimationResetListener repeats it and then
 * restores the view. ColorFilterHelper keeps a 4x5 color matrix, retints it from a color's hue,
 * saturation and brightness, and renders resources through it.
 */
package com.ws.up.ui.config;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.ws.up.frame.CoreData;
import com.ws.up.ui.activity.ContainerActivity;
import com.ws.up.ui.activity.MainActivity;
import com.ws.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * UI helper class. Contain common help methods, which blends with main logic thread.
 */

public final class UiHelper {

	public static final class ViewAnimator {
		
		/**
		 * scale multiplies the rotation and scale amplitudes and divides the alpha dip,
		 * durationScale multiplies the 256 ms phase length, and repeatCount is the total number of
		 * runs, with -1 looping until cancelled; setters return this for chaining.
		 */
		public static final class AnimatorConfig {
			public float scale = 1f;
			public float durationScale = 1f;
			public int repeatCount = 1;
			public boolean active = true;
			
			public AnimatorConfig() {}
			
			public AnimatorConfig setScale(float scale) {
				this.scale = scale;
				return this;
			}
			
			public AnimatorConfig setRepeatCount(int count) {
				this.repeatCount = count;
				return this;
			}
			
			public AnimatorConfig setDurationScale(float scale) {
				this.durationScale = scale;
				return this;
			}
		}
		
		/**
		 * Never modified in this class, so playDefault always uses scale 1, 256 ms phases and one
		 * run.
		 */
		private static final AnimatorConfig defaultConfig = new AnimatorConfig();
		
		/**
		 * The bits sit at positions 0, 1 and 5, inside the six bits that play and the listener
		 * scan.
		 */
		public static final int ANIMATOR_SCALE = 0x1;
		public static final int ANIMATOR_ROTATION = 0x1 << 1;
		public static final int ANIMATOR_ALPHA = 0x1 << 5;
		
		public static AnimatorSet playDefault(final View view) {
			return play(view, ANIMATOR_ALPHA | ANIMATOR_SCALE, defaultConfig);
		}
		
		/**
		 * Builds the set but does not start it, so the caller must call start on the result.
		 */
		public static AnimatorSet play(final View view, int flags, final AnimatorConfig config) {
			AnimatorSet rv = new AnimatorSet();
			
			// For no flags, or for a repeatCount of 0 or below -1, an empty set is returned, so
			// start can still be called on it.
			if (flags == 0 || !(config.repeatCount > 0 || config.repeatCount == -1)) {
				Log.i(tag, "Animation rejected because of bad paramter!");
				return rv;
			}
			
			// Truncated to whole milliseconds, so a durationScale of 1.5 gives 384 ms per phase.
			long duration = (long)(config.durationScale * 256f);
			
			// Scale and alpha animate out in the first phase and back in the second, while
			// rotation goes to -15*scale degrees, across to +15*scale, then back to 0.
			final LinkedList<Animator> firstAnimators = new LinkedList<Animator>();
			final LinkedList<Animator> secondAnimators = new LinkedList<Animator>();
			final LinkedList<Animator> thirdAnimators = new LinkedList<Animator>();
			
			// With config.scale 1, alpha dips to 0.768 and scale peaks at 1.0618.
			for (int i = 0; i < 6; i++) {
				switch (flags & (0x1 << i)) {
					case ANIMATOR_ROTATION:
						firstAnimators.add(ObjectAnimator.ofFloat(view, "rotation", 0f, 0f + -15.f * config.scale).setDuration(duration));
						secondAnimators.add(ObjectAnimator.ofFloat(view, "rotation", 0f + -15.f * config.scale, 0f + 15f * config.scale).setDuration(duration));
						thirdAnimators.add(ObjectAnimator.ofFloat(view, "rotation", 0f +  15.f * config.scale, 0f).setDuration(duration));
						break;
					case ANIMATOR_ALPHA:
						firstAnimators.add(ObjectAnimator.ofFloat(view, "alpha", 1f, 0.76800000000000001f / config.scale).setDuration(duration));
						secondAnimators.add(ObjectAnimator.ofFloat(view, "alpha", 0.768f / config.scale, 1f).setDuration(duration));
						break;
					case ANIMATOR_SCALE:
						firstAnimators.add(ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.0618f * config.scale).setDuration(duration));
						firstAnimators.add(ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.0618f * config.scale).setDuration(duration));
						secondAnimators.add(ObjectAnimator.ofFloat(view, "scaleY", 1.0618f * config.scale, 1f).setDuration(duration));
						secondAnimators.add(ObjectAnimator.ofFloat(view, "scaleX", 1.0618f * config.scale, 1f).setDuration(duration));
						break;
					default:
				}
			}
			
			// playTogether ties each list to its first element, so the after() calls below, which
			// use only element 0, make the whole second group wait for the first and the third
			// group wait for the second.
			rv.playTogether(firstAnimators);
			rv.playTogether(secondAnimators);
			rv.playTogether(thirdAnimators);
			// These checks skip the chaining when a phase is empty, as the third phase is without
			// the rotation flag.
			if (secondAnimators.size() > 0 && firstAnimators.size() > 0) rv.play(secondAnimators.get(0)).after(firstAnimators.get(0));
			if (thirdAnimators.size() > 0 && secondAnimators.size() > 0) rv.play(thirdAnimators.get(0)).after(secondAnimators.get(0));
			// AnimatorSet passes this interpolator to every child animator.
			rv.setInterpolator(new DecelerateInterpolator());
			rv.setTarget(view);
			rv.addListener(new AnimationResetListener(config, rv, flags, view, firstAnimators, secondAnimators));
			return rv;
		}

		public static AnimatorSet play(final View view, final AnimatorConfig config) {
			return play(view, ANIMATOR_ALPHA | ANIMATOR_SCALE, config);
		}
	}
	
	private final static String tag = UiHelper.class.getSimpleName();
	
	private static Context appContext = null;
	private static Handler mainHandler = null;
	private static DisplayMetrics displayMetrics = null;
	
	private static final MediaPlayer soundPlayer = new MediaPlayer();
	
	private static String resourceUriBase = null;
	private static Object uriLock = new Object();
	
	private static final MediaPlayer sparePlayer;
	
	static {
		soundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		resourceUriBase = null;
		sparePlayer = new MediaPlayer();
	}
	
	public static final class ColorFilterHelper {
		
		private final static ColorFilterHelper[] slots = {null, null, null, null, null, null};
		
		static {
			if (slots.length != 6) throw new ArrayIndexOutOfBoundsException(ColorFilterHelper.class.getSimpleName() + "'s static member not correct!");
		}
		
		ColorMatrix colorMatrix;
		Paint paint;
		/**
		 * Row-major R, G, B, A rows, each laid out as [r, g, b, a, offset].
		 */
		private float[] matrix = new float[5 * 4];
		
		/**
		 * Builds the identity: unit diagonal, zero offsets, so rendering leaves colors unchanged.
		 */
		public ColorFilterHelper() {
			this(buildMatrix(new float[] {1f, 1f, 1f, 1f}));
		}
		
		public ColorFilterHelper(final float[] matrix) {
			this.matrix[0] = this.matrix[6] = this.matrix[12] = this.matrix[18] = 1f;
			// Rejects null or any length other than 20, then clones the array so later changes by
			// the caller do not affect this helper.
			if (matrix == null || matrix.length != this.matrix.length) throw new IllegalArgumentException(ColorFilterHelper.class.getSimpleName() + " must init with valid matrix[20]!");
			this.matrix = matrix.clone();
			colorMatrix = new ColorMatrix();
			colorMatrix.set(this.matrix);
			paint = new Paint();
			paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		}
		
		/**
		 * Keeps the array by reference and loads it into colorMatrix.
		 */
		private void setMatrix(final float[] matrix) {
			this.matrix = matrix;
			colorMatrix.set(this.matrix);
		}
		
		/**
		 * Turns four channel gains into a diagonal 4x5 matrix with zero offsets.
		 */
		private final static float[] buildMatrix(float[] p) {
			return new float[] {
				p[0],  0f,    0f,   0f,  0f, 
				  0f, p[1],   0f,   0f,  0f,
				  0f,   0f, p[2],   0f,  0f,
				  0f,   0f,   0f, p[3],  0f
			};
		}
		
		/**
		 * Decodes the resource and draws it into a same-size ARGB_8888 bitmap through a filter
		 * rebuilt from the current matrix, so the output reflects the latest tintFrom.
		 */
		public BitmapDrawable renderDrawable(int res) {
			Bitmap source = BitmapFactory.decodeResource(UiHelper.appContext.getResources(), res);
	        Bitmap dest = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Config.ARGB_8888);
			Canvas canvas = new Canvas(dest);
	        ColorMatrix colorMatrix = new ColorMatrix(matrix);
	        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
	        paint.setColorFilter(colorFilter);
			canvas.drawBitmap(source, 0, 0, paint);
			return new BitmapDrawable(UiHelper.appContext.getResources(), dest);
		}
		
		/**
		 * Each output channel becomes the source luminance (weights 0.299, 0.587, 0.114) times
		 * brightness*saturation*mask, weighted as full, rising, falling or clear by hue sector,
		 * plus an offset of (1-saturation)*brightness*255.
		 */
		public ColorFilterHelper tintFrom(final Util.UIColor color) {
			if (color == null) return this;
			// Shifts the hue by half a turn and wraps it once at 1.0.
			double hue = color.getHue() + 0.5;
			double sat = color.getSaturation();
			double val = color.getBrightness();
			if (hue >= 1.0) hue -= 1.0;
			// A shifted hue of 0.7 gives 4.2, so col is 4 and hv is about 0.2.
			int col = (int)(hue * 6.) % 6;
			float hv = (float) (hue * 6. - col);
			// This gives distance from 0.66, folded above 0.5; mask = 1 + 0.8*modMax, so hue 0.7
			// gives mask 1.032.
			double modMax = hue - 0.66 > 0 ? hue - 0.66 : 0.66 - hue;
			modMax = modMax > 0.5 ? 1.1600000000000001 - modMax : modMax;
			double mask = 0.8 * modMax + -0.5 + 1.5;
			float[] full = {(float)(val * sat * 0.299 * mask), (float)(val * sat * 0.587 * mask), (float)(mask * (val * sat * 0.114)), 0f, (float)((1 - sat) * val * 255)};
			float[] rising = {full[0] * hv, full[1] * hv, full[2] * hv, 0f, full[4]};
			float[] falling = {(1f - hv) * full[0], (1f - hv) * full[1], (1f - hv) * full[2], 0f, full[4]};
			float[] clear = {0f, 0f, 0f, 0f, full[4]};
			// Keeps the source alpha minus 0.65*brightness times luminance, so for nonzero
			// brightness, brighter pixels become more transparent.
			float[] alphaRow = {(float) -(val * 0.65 * 0.299), (float) -(val * 0.65 * 0.587), (float) -(val * 0.65 * 0.114), 1f, 0f};
			// rows (R, G, B, A) of the color matrix for each of the six hue sectors
			float[][][] colorSplines = {
					{	clear,		falling,	full,		alphaRow	},
					{	rising,		clear,		full,		alphaRow	},
					{	full,		clear,		falling,	alphaRow	},
					{	full,		rising,		clear,		alphaRow	},
					{	falling,	full,		clear,		alphaRow	},
					{	clear,		full,		rising,		alphaRow	},
				};
			// For col 4, red gets falling, green gets full and blue gets only the offset.
			for (int j = 0; j <= 3; j++) {
				for (int i = 0; i < 5; i++) {
					matrix[j * 5 + i] = colorSplines[col][j][i];
				}
			}
			setMatrix(matrix);
			return this;
		}
	}
	
	/**
	 * The handler is bound to the context's main looper, which lets showToast be called from any
	 * thread.
	 */
	public final static void init(Context context) {
		appContext = context;
		mainHandler = new Handler(context.getMainLooper());
		displayMetrics = appContext.getResources().getDisplayMetrics();
	}
	
	public static final double dpToPx(double v) {
		return v * displayMetrics.density;
	}
	
	public static final double pxToDp(double v) {
		return v / displayMetrics.density;
	}
	
	public static final Point getScreenSize() {
		return new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}
	
	/**
	 * Truncates, so 1080 px at density 2.625 gives 411 dp.
	 */
	public static final Point getScreenSizeDp() {
		return new Point((int)(displayMetrics.widthPixels / displayMetrics.density), (int)(displayMetrics.heightPixels / displayMetrics.density));
	}
	
	/**
	 * Reads from the preferences file name in mode 0 and returns 3 when the key is absent.
	 */
	public static Integer getPrefInt(final String name, String key) {
		return appContext.getSharedPreferences(name, 0).getInt(key, 3);
	}
	
	/**
	 * commit writes on the calling thread, and its boolean result is ignored.
	 */
	public static void putPrefInt(final String name, String key, int v) {
		SharedPreferences.Editor preferences = appContext.getSharedPreferences(name, 0).edit();
		preferences.putInt(key, v);
		preferences.commit();
	}
	
	public static final String getStringRes(int resId) {
		return appContext.getString(resId);
	}
	
	/**
	 * Before init, mainHandler is null and the toast is dropped.
	 */
	public static void showToast(String res, final boolean longType) {
		if (mainHandler != null) mainHandler.post(new StringToastTask(res, longType));
	}
	
	public static void showToast(int res, final boolean longType) {
		if (mainHandler != null) mainHandler.post(new IntToastTask(res, longType));
	}
	
	public static void notifyMainActivity(boolean visible) {
		if (CoreData.activity != null && CoreData.activity instanceof MainActivity)
			((MainActivity)CoreData.activity).setHeaderVisible(visible);
	}
	
	/**
	 * Decodes at full resolution on the calling thread; finally closes the stream even if decoding
	 * throws, and a close failure is only logged.
	 */
	@SuppressWarnings("deprecation")
	public static void setImageFromRaw(final Activity activity, int resId, ImageView imageView) {
		final InputStream stream = activity.getResources().openRawResource(resId);	
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;		
		try {
			imageView.setImageBitmap(BitmapFactory.decodeStream(stream, null, options));
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				Log.w(tag, "failed to close raw resource stream", e);
			}
		}
	}
	
	/**
	 * Each call creates its own player, which PlayerReleaser frees when playback completes.
	 */
	public static void playSound(final int resId) {
		MediaPlayer player = MediaPlayer.create(appContext, resId);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnCompletionListener(new PlayerReleaser(player));
		player.start();
	}
	
	public static final Uri getResourceUri(final int id) {
		return Uri.parse(getResourceUriBase() + "/" + id);
	}
	
	/**
	 * Builds the base once; the outer check skips the lock after the first call.
	 */
	private static final String getResourceUriBase() {
		if (resourceUriBase == null) {
			synchronized (uriLock) {
				if (resourceUriBase == null) {
					resourceUriBase = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + appContext.getPackageName();
				}
			}
		}
		return resourceUriBase;
	}
	
	/**
	 * Without a current activity, this only logs.
	 */
	public static void openFragment(final int res) {
		if (CoreData.activity != null) {
			Intent container = new Intent(CoreData.activity, ContainerActivity.class);
			container.putExtra("fragment_id", res);
			CoreData.activity.startActivity(container);
		} else {
			Log.e(tag, "trying to invoke fragment when cur activity is null!");
		}
	}
	
	/**
	 * Rounds half up, so 10 dp at density 2.625 is 26.25 + 0.5, truncated to 26.
	 */
	public static int dpToPxRounded(final int v) {
		float scale = appContext.getResources().getDisplayMetrics().density;
		return (int)((v * scale) + 0.5f);
	} 
	
	/**
	 * Only x carries the scale-back listener; y has the same duration, so both finish before the
	 * return to 1 starts.
	 */
	public static void bounce(View view) {
		ObjectAnimator x = ObjectAnimator.ofFloat(view, "scaleX", 1f,  1.2f);
		ObjectAnimator y = ObjectAnimator.ofFloat(view, "scaleY", 1f,  1.2f);
		x.setDuration(150);
		y.setDuration(150);
		x.start();
		y.start();
		x.addListener(new ScaleBackListener(view));
	}
	
}
