/*
 * Starts a PixelSampleTask for each camera preview frame, but only when no sample is already
 * running.
 */
package com.ws.up.ui.frags.draw;

import android.annotation.SuppressLint;
import android.hardware.Camera;

class PreviewFrameCallback implements Camera.PreviewCallback
{
    PreviewFrameCallback(final DrawPhotoFragment owner)
    {
        this.owner = owner;
    }

    @SuppressLint("NewApi")
    @Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        // Guards against a frame delivered without a camera; no task is started then.
        if (null == camera) return;
        // Skip the frame while a sample is still being computed
        if (null != owner.pixelTask)
        {
            // A running task causes this frame to be skipped. A pending one is cancelled without
            // interrupt and replaced. A finished or cancelled task is simply replaced.
            switch (owner.pixelTask.getStatus())
            {
            case RUNNING:
                return;
            case PENDING:
                owner.pixelTask.cancel(false);
                break;
            default:
                break;
            }
        }
        // The inner-class instance is bound to the owner, so it shares its camera, throttle and
        // focusColor.
        owner.pixelTask = owner.new PixelSampleTask(data);
        owner.pixelTask.execute((Void) null);
    }

    final DrawPhotoFragment owner;
}
