/*
 * Lets the user pick a colour from a live camera preview or from a chosen image, and sends it to
 * the device group. In camera mode, CameraSurfaceCallback opens the camera, and
 * PreviewFrameCallback starts a PixelSampleTask for each frame that converts the frame's centre
 * pixel into focusColor. In picture mode, PhotoTouchListener drags the centre marker over
 * photoView, and capturePixelColor maps the marker's centre onto the image's bitmap. Tapping the
 * add text, or UiPostRunnable scheduled from onResume, reaches onClick, which samples and posts a
 * PhotoColorSendTask. cameraMode selects the source, and camera, pixelTask and focusColor are
 * shared with the callbacks and the background task.
 */
package com.ws.up.ui.frags.draw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ws.up.R;
import com.ws.up.ui.config.UiHelper;
import com.ws.utils.Util;
import com.ws.utils.TaskPool;

public class DrawPhotoFragment extends Fragment implements View.OnClickListener {
    /**
     * CameraSurfaceCallback attaches the camera preview to this holder.
     */
    SurfaceHolder surfaceHolder;
    /**
     * Null whenever no camera is open. The surface callbacks open and release it, and the preview
     * code checks for null.
     */
    Camera camera;
    TextView addText;
    /**
     * The most recent sampling task. PreviewFrameCallback reads its status to decide whether to
     * skip a frame.
     */
    PixelSampleTask pixelTask;
    ImageView photoView;
    /**
     * True shows the live preview. It becomes false only when an image is picked successfully, and
     * PhotoTouchListener only drags the marker while it is false.
     */
    boolean cameraMode = true;
    private SurfaceView surfaceView;
    private Bitmap previewBitmap;
    private TextView cancelText;
    /**
     * Last sampled colour as ARGB. It starts as opaque red and keeps its value whenever a sample
     * cannot be taken.
     */
    private int focusColor = 0xffff0000;
    private Button camButton;
    private Button picButton;
    private ImageView centerMarker;
    private Runnable uiRunnable = new UiPostRunnable(this);
    private SurfaceHolder.Callback surfaceCallback = new CameraSurfaceCallback(this);
    Camera.PreviewCallback previewCallback = new PreviewFrameCallback(this);

    /**
     * Limits how often PixelSampleTask does its conversion; frames that fail tryAcquire are
     * dropped.
     */
    private Util.Throttle throttle = new Util.Throttle(120L);

    /**
     * Switches back to live preview. Setting cameraMode makes capturePixelColor read the preview
     * source again.
     */
    private void showCameraView() {
        photoView.setVisibility(View.INVISIBLE);
        surfaceView.setVisibility(View.VISIBLE);
        cameraMode = true;
        camButton.setBackgroundResource(R.drawable.icon_camera_white);
        picButton.setBackgroundResource(R.drawable.icon_pic_light);
    }

    /**
     * Launches an image picker with request code 666, which onActivityResult matches. cameraMode
     * is left unchanged until a result arrives.
     */
    private void showPickerView() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        getActivity().startActivityForResult(intent, 666);
        camButton.setBackgroundResource(R.drawable.icon_camera_light);
        picButton.setBackgroundResource(R.drawable.icon_pic_white);
    }

    /**
     * Samples the colour under the centre of the marker, stores it in focusColor and returns it.
     * The point is the marker's left plus half its width: x=100 and width 40 give 120.
     */
    public int capturePixelColor() {
        Log.i("DrawPhotoActivity", "photo_add  mCamFlg = " + cameraMode);
        final int x = (int) centerMarker.getX()
                + centerMarker.getWidth() / 2;
        final int y = (int) centerMarker.getY()
                + centerMarker.getHeight() / 2;
        Log.i("DrawPhotoActivity", "photo_add  mCamFlg = " + cameraMode
                + " x " + x + " y " + y);
        Bitmap bmcCapColor;

        // Camera mode reads previewBitmap. Picture mode reads the bitmap behind photoView's
        // drawable.
        if (cameraMode) {
            bmcCapColor = previewBitmap;
        } else {
            bmcCapColor = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
        }

        // With no bitmap, focusColor is left as it was. In camera mode that is the value
        // PixelSampleTask last wrote.
        if (null != bmcCapColor) {
            Log.i("DrawPhotoActivity",
                    " bitmap = " + cameraMode
                            + " Width "
                            + bmcCapColor.getWidth()
                            + " Height "
                            + bmcCapColor.getHeight());

            if (cameraMode) {
                // In camera mode the view coordinates are used directly as bitmap coordinates.
                focusColor = bmcCapColor.getPixel(x, y);
            } else {
                // Find the area the scaled image occupies inside the view,
                // then map the marker centre onto the bitmap
                Rect imageRect = new Rect();
                Rect viewRect = new Rect();
                photoView.getDrawingRect(viewRect);
                Rect drawRect = photoView.getDrawable().getBounds();
                // Compares width/height ratios to see whether the image fills the view's width or
                // its height when scaled to fit.
                double k_img =
                        (double) drawRect.width() / (double) drawRect.height();
                double k_view =
                        (double) viewRect.width() / (double) viewRect.height();
                // For example, a 2000x1000 image (ratio 2.0) in a 1000x800 view (ratio 1.25) is
                // wide, so it fills the width and leaves bands above and below.
                boolean wide = (k_img > k_view);
                double hMin = viewRect.right;
                double hMax = viewRect.bottom;

                if (wide) {
                    // Evaluated in int arithmetic before widening. In the example, 1000*1000/2000
                    // = 500, giving imageRect (0, 150, 1000, 650).
                    double scaledH = viewRect.width()
                            * drawRect.height() / drawRect.width();
                    imageRect = new Rect(
                            0, (int) (viewRect.height() - scaledH) / 2,
                            (int) hMin, (int) (viewRect.height() + scaledH) / 2
                    );
                } else {
                    // Here the image fills the height and is centred horizontally, with bands on
                    // the left and right.
                    double scaledW = viewRect.height()
                            * drawRect.width() / drawRect.height();
                    imageRect =
                            new Rect(
                                    (int) (viewRect.width() - scaledW) / 2, 0,
                                    (int) (viewRect.width() + scaledW) / 2, viewRect.height()
                            );
                }

                // These are the marker centre's fractions across the scaled image. Centre (500,
                // 400) in the example gives 0.5 and 0.5, which maps to bitmap pixel (1000, 500).
                double pX = (x - imageRect.left) / (double) imageRect.width();
                double pY = (y - imageRect.top) / (double) imageRect.height();

                // The bounds are strict, so a point on the image's edge or in the bands is treated
                // as outside and gives white.
                if (imageRect.left < x && x < imageRect.right
                        && imageRect.top < y && y < imageRect.bottom) {
                    focusColor = bmcCapColor.getPixel(
                            (int) (pX * bmcCapColor.getWidth()),
                            (int) (pY * bmcCapColor.getHeight())
                    );
                } else {
                    focusColor = Color.rgb(0xff, 0xff, 0xff);
                }
            }

        } else {
            Log.d("DrawPhotoActivity",
                    "null ((BitmapDrawable) mPhotoView.getDrawable()).getBitmap()");
        }

        Log.i("DrawPhotoActivity", "mFocusColor = "
                + focusColor);

        return focusColor;
    }

    /**
     * Returns the stored colour without sampling. onClick calls capturePixelColor first.
     */
    public int getFocusColor() {
        return focusColor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All four text and button views route clicks to onClick here. photoView stays hidden
        // until an image is picked.
        View takePhotoView = inflater.inflate(R.layout.take_photo, container, false);
        addText = (TextView) takePhotoView.findViewById(R.id.photo_add);
        cancelText = (TextView) takePhotoView.findViewById(R.id.photo_cancel);
        picButton = (Button) takePhotoView.findViewById(R.id.pic_pick);
        camButton = (Button) takePhotoView.findViewById(R.id.cam_pick);
        addText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        picButton.setOnClickListener(this);
        camButton.setOnClickListener(this);
        centerMarker = (ImageView) takePhotoView.findViewById(R.id.photo_center);
        photoView = (ImageView) takePhotoView.findViewById(R.id.photo_pic);
        photoView.setVisibility(View.INVISIBLE);
        surfaceView = (SurfaceView) takePhotoView.findViewById(R.id.photo_cam);
        surfaceHolder = surfaceView.getHolder();
        // Registering the callback ties opening and releasing the camera to the surface's
        // lifetime.
        surfaceHolder.addCallback(surfaceCallback);
        centerMarker.setOnTouchListener(new PhotoTouchListener(this));

        return takePhotoView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("DrawPhotoActivity", "onActivityResult ");
        switch (requestCode) {
        case 666:
            // A successful pick switches to picture mode and shows the image. A cancel or a
            // missing intent shows a toast and returns to the camera.
            if (Activity.RESULT_OK == resultCode && null != intent) {
                cameraMode = false;
                Uri uri = intent.getData();
                Log.d("DrawPhotoActivity", "onActivityResult " + uri);
                UiHelper.showToast("" + uri.getLastPathSegment(), false);
                surfaceView.setVisibility(View.INVISIBLE);
                photoView.setImageURI(uri);
                photoView.setVisibility(View.VISIBLE);
                photoView.postInvalidate();
            } else {
                UiHelper.showToast(R.string.take_pic_fail, false);
                showCameraView();
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Schedules UiPostRunnable on the task queue. Each run simulates a tap on the add text.
        TaskPool.getQueue().schedule(uiRunnable, 120L, 0L);
    }

    @Override
    public void onPause() {
        // Removed before pausing, so the runnable is not queued while the fragment is paused.
        TaskPool.getQueue().remove(uiRunnable);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        Log.i("DrawPhotoActivity", "onClick  v id "
                + v.getId());
        // Every clicked view except the add text plays the default press animation.
        if (v.getId() != R.id.photo_add) UiHelper.ViewAnimator.playDefault(v).start();
        final int id = v.getId();
        if (id == R.id.photo_add) {
            Log.i("DrawPhotoActivity", "photo_add  mCamFlg = " + cameraMode);
            // Samples first so that getFocusColor returns a fresh value. Sending is then posted to
            // the task queue instead of being done here.
            capturePixelColor();
            final int color = getFocusColor();
            TaskPool.getQueue().post(new PhotoColorSendTask(this, color));
        } else if (id == R.id.photo_cancel) {
            // Cancel finishes the hosting activity, not just this fragment.
            getActivity().finish();
        } else if (id == R.id.pic_pick) {
            Log.i("DrawPhotoActivity", "photo_pic_color  mCamFlg = "
                    + cameraMode);
            showPickerView();
        } else if (id == R.id.cam_pick) {
            Log.i("DrawPhotoActivity", "photo_cam_color  mCamFlg = "
                    + cameraMode);
            showCameraView();
        }
    }

    /**
     * Converts one preview frame's centre pixel to ARGB and stores it in focusColor.
     * PreviewFrameCallback creates a new instance for each frame, since an AsyncTask executes only
     * once.
     */
    class PixelSampleTask extends AsyncTask<Void, Void, Void> {
        PixelSampleTask(final byte[] frameData) {
            this.frameData = frameData;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // The do/while(false) block lets the throttle and camera checks leave early with
            // break.
            do {
                if (!throttle.tryAcquire()) break;
                if (null == camera) break;
                // Convert the preview frame's centre pixel from YUV to RGB
                final Camera.Size size = camera.getParameters().getPreviewSize();
                final int w = size.width;
                final int h = size.height;
                final int x = w / 2;
                final int y = h / 2;
                // The code reads the frame as a w*h luma plane followed by interleaved chroma rows
                // at half vertical resolution. For 640x480, luma is at 240*640+320 = 153920 and
                // the chroma pair starts at 307200+640*120+320 = 384320.
                final int uvIdx = w * h + w * (y / 2) + x;
                final int yVal = (frameData[y * w + x] & 0xff);
                final int vVal = (frameData[uvIdx + 1] & 0xff);
                final int uVal = (frameData[uvIdx] & 0xff);
                // Luma is offset by 16 and chroma by 128. With yVal=235 and both chroma values at
                // 128, each channel is 219*1.164 ≈ 254.9, which truncates to 254.
                int r = (int) ((yVal - 16) * 1.164f + (uVal - 128) * 1.596f);
                int g = (int) ((yVal - 16) * 1.164f - (uVal - 128) * 0.813f - (vVal - 128) * 0.391f);
                int b = (int) ((yVal - 16) * 1.164f + (vVal - 128) * 2.018f);
                // Clamps each channel to 0..255 before packing, because the formulas can overshoot
                // in either direction.
                if (r < 0) r = 0; else if (r > 255) r = 255;
                if (g < 0) g = 0; else if (g > 255) g = 255;
                if (b < 0) b = 0; else if (b > 255) b = 255;
                // Packs an opaque ARGB int in the same form that capturePixelColor stores.
                int color = 0xFF000000 | (r << 16) | (g << 8) | b;
                focusColor = color;
            } while (false);
            return null;
        }

        byte[] frameData;
    }
}
