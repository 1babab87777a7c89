/*
 * Ties the camera's life to the preview surface. The camera is opened when the surface is created.
 * When the surface size is known, the preview is started on DrawPhotoFragment's surfaceHolder with
 * its preview callback, and the screen is kept on. When the surface is destroyed, any sampling
 * task is cancelled and the camera is released. The owner's camera field is the state shared with
 * the preview callback and PixelSampleTask, which treat null as "no camera".
 */
package com.ws.up.ui.frags.draw;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.ws.up.frame.CoreData;

import java.io.IOException;

class CameraSurfaceCallback implements SurfaceHolder.Callback
{
    CameraSurfaceCallback(final DrawPhotoFragment owner)
    {
        this.owner = owner;
    }

    @SuppressLint("NewApi")
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.i("DrawPhotoActivity", "surfaceDestroyed  ");
        // Cancel with interrupt, so a sample in progress does not read the camera after it is
        // released below.
        if (null != owner.pixelTask)
        {
            owner.pixelTask.cancel(true);
        }
        if (null != owner.camera)
        {
            // The preview callback is removed before stopping and releasing, so no more frames
            // reach PreviewFrameCallback. Setting the field to null afterwards tells
            // surfaceChanged and PixelSampleTask that no camera is open.
            owner.camera.setPreviewCallback(null);
            owner.camera.stopPreview();
            owner.camera.release();
            owner.camera = null;
        }
        owner.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @SuppressLint("NewApi")
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.i("DrawPhotoActivity", "camera num " + Camera.getNumberOfCameras());
        // Camera.open() with no argument opens the first back-facing camera. It can leave camera
        // null, and surfaceChanged then returns early.
        owner.camera = Camera.open();
    }

    @SuppressLint({ "NewApi", "Override" })
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
        if (null == owner.camera)
        {
            return;
        }
        owner.camera.getParameters().setPreviewSize(w, h);
        Log.i("DrawPhotoActivity", "setPreviewSize w "
                + w + " h " + h);
        // The preview is turned 90 degrees for display only. The frame bytes given to the preview
        // callback keep the camera's orientation.
        owner.camera.setDisplayOrientation(90);
        owner.camera.setPreviewCallback(owner.previewCallback);

        try
        {
            // If the display cannot be attached, the camera is released and nulled, so later
            // callbacks skip it. The flag below is still added.
            owner.camera.setPreviewDisplay(owner.surfaceHolder);
            owner.camera.startPreview();
        }
        catch (IOException e)
        {
            owner.camera.release();
            owner.camera = null;
            Log.d("DrawPhotoActivity", e.getMessage());
        }

        if (null != CoreData.activity) owner.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    final DrawPhotoFragment owner;
}
