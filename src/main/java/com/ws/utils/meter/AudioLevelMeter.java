/*
 * Measures microphone loudness as 16-bit mono PCM at 44100 Hz, read in 1024-sample blocks on each
 * periodic position notification. Each block's mean absolute amplitude is reported to the Listener
 * as a fraction of a running peak threshold. start() must run before notifications arrive, and
 * stop() releases the recorder. Within onPeriodicNotification the threshold only ever rises.
 */
package com.ws.utils.meter;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.ws.utils.Util;

public class AudioLevelMeter implements AudioRecord.OnRecordPositionUpdateListener {
    private static final String TAG = AudioLevelMeter.class.getSimpleName();

    private AudioRecord recorder;

    private final int sampleRate = 44100;
    private final int bufferSize = 1024;
    private short[] samples;

    private double threshold = 4000;

    // limits how often level updates are delivered
    Util.Throttle limiter = new Util.Throttle(120L);

    private Listener listener;

    /**
     * Sums over the whole array, not just the count last read. Even 1024 values of 32768 each
     * total about 33.5 million, well inside int range.
     */
    private int totalAmplitude() {
        int amp = 0;
        for (int i = 0; i < samples.length; i++) {
            amp += Math.abs(samples[i]);
        }
        return amp;
    }

    public AudioLevelMeter() {
        this.samples = new short[bufferSize];
    }

    public double getThreshold() {
        return threshold;
    }

    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        // This local shadows the field: it is the platform's minimum byte size for the recorder,
        // while the field (1024) sets the notification period and the read length.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // A period of 1024 frames at 44100 Hz means a notification roughly every 23 ms.
        recorder.setPositionNotificationPeriod(this.bufferSize);
        recorder.setRecordPositionUpdateListener(this);


        if (recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            recorder.startRecording();
            recorder.read(samples, 0, this.bufferSize);
            Log.i(TAG, "start recording");
        }

        // Clears whatever the initial read placed in the buffer.
        for (int i = 0; i < this.samples.length; i++) {
            this.samples[i] = 0;
        }
    }

    public void stop() {
        if (recorder != null) {
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                recorder.stop();
            recorder.release();
            Log.i(TAG, "recorder stopped");
        }
        recorder = null;
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {

    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        // Here samples is the count read, which may be zero or negative on failure; the later
        // samples > 0 test keeps the division below from running on such values.
        int samples = recorder.read(this.samples, 0, this.bufferSize);
        // The read above happens on every notification, but listener updates go out only when the
        // limiter grants them.
        if (limiter.tryAcquire() && samples > 0 && listener != null) {
            int totalAmplitude = totalAmplitude();
            // Mean absolute amplitude, e.g. a total of 512000 over 1024 samples gives 500.
            int amp = totalAmplitude / samples;
            // A louder block becomes the new threshold, so its level is exactly 1.0; otherwise,
            // for example, 500 against 4000 gives 0.125.
            if (amp > threshold) {
                this.threshold = amp;
                this.listener.onPeak(threshold);
            }
            Log.i(TAG, "onPeriodicNotification: " + amp + " / " + threshold);
            this.listener.onLevel(amp / threshold);
        }
    }

    public interface Listener {
        void onPeak(double peak);
        void onLevel(double level);
    }
}
