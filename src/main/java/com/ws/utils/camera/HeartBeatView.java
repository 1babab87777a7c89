/*
 * Estimates heart rate from how the red level of the torch-lit camera preview rises and falls.
 * surfaceChanged opens the camera, picks the smallest preview size and a fixed frame-rate range,
 * sizes the sample window from that rate and starts buffered preview callbacks. Each
 * onPreviewFrame sums sampled colours, pushes the red sum into a ring buffer, smooths it with a
 * moving average and counts a drop in its trend as a beat. Averaged beat intervals become beats
 * per minute, sent to HeartBeatListener along with lost-finger and stable-reading events. All
 * state is held in fields that surfaceChanged sets up before any frame arrives.
 */
package com.ws.utils.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ws.up.frame.CoreData;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class HeartBeatView extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback{
	private Camera camera;
	
	public HeartBeatView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	private  int frameCount = 0;
	private  long currentTime = 0;
	private  long startTime = 0;
	/**
	 * Sums converted RGB over every third row and column of a frame laid out as a width*height
	 * luma plane followed by interleaved chroma pairs. rgb must have length 3 and is zeroed first;
	 * otherwise only an error is logged.
	 */
	private void accumulateRgb(byte[] data, int[] rgb) {
		if (rgb != null && rgb.length == 3) {
			rgb[0] = 0;
			rgb[1] = 0;
			rgb[2] = 0;
			
			int offset = previewSize.width*previewSize.height;
			int rowStride = previewSize.width;
			int pixelStride = previewSize.width;
			
			final int height = previewSize.height;
			final int width = previewSize.width;
			
			for (int j = 0; j < height; j+=3) {
				
				final int yRowIndex = pixelStride*j;
				
				for (int i = 0; i < width; i+=3) {
					
					// Chroma has half as many rows as luma, so j/2 picks the chroma row; clearing
					// the low bit of the whole index puts it on an even byte.
					final int uvRowIndex = offset + (j/2*rowStride + i)&(~1);
					int y = data[yRowIndex + i]&0xFF;
					int u = data[uvRowIndex]&0xFF;
					int v = data[uvRowIndex + 1]&0xFF;
					
					int r = (int) (1.164f*(y - 16) + 1.596f*(u - 128));
					int g = (int) (1.164f*(y - 16) - (u - 128)*0.813f - 0.391f*(v - 128));
					int b = (int) ((y - 16)*1.164f + (v - 128)*2.018f);
					
					// Clamping each channel to 0..255 keeps a single out-of-range conversion from
					// skewing the sums.
					if (r < 0) {
						r = 0;
					} else if (r > 255) {
						r = 255;
					}
					
					if (g < 0) {
						g = 0;
					} else if (g > 255) {
						g = 255;
					}
					
					if (b < 0) {
						b = 0;
					} else if (b > 255) {
						b = 255;
					}

					rgb[0] += r;
					rgb[1] += g;
					rgb[2] += b;
				}				
			}
		} else {
			Log.e("CameraView", "param error");
		}
	}
	
	//记录最新的帧数据，长度为windowSize
	private double[] samples;
	private int windowSize;
	private int sampleIndex = 0;
	private int trend = 0;
	private int previousTrend = 0;
	/**
	 * Frames per second times 1000, the unit of camera fps ranges, so 30000 means 30 fps; -1 until
	 * surfaceChanged finds a fixed range.
	 */
	private long samplingRate = -1;
	/**
	 * Frame number of the last detected beat; starting at 0 means the first interval is measured
	 * from the first frame.
	 */
	private int lastBeatFrame = 0;
	/**
	 * Ring of the last 15 beat intervals in frames, written at periodCount % 15.
	 */
	private int periods[];
	private int periodCount = 0;
	private double previousAverage;
	private int[] rgbSums = new int[3];
	private final int channelCount = 3;
	private int diffIndex;
	private int lastBpm = 0;
	/**
	 * Ring of the last 8 absolute bpm changes, written at diffIndex % 8.
	 */
	private int bpmDiffs[] = new int[8];
	
	private int sumBpmDiffs() {
		int sum = 0;
		for (int i = 0; i < bpmDiffs.length; ++i) {
			sum += bpmDiffs[i];
		}
		
		return sum;
	}
	
	private double averageSample() {
		double sum = 0;
		for (int i = 0; i < samples.length; ++i) {
			sum += samples[i];
		}
		
		return  sum/samples.length;
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera currentCamera) {
		accumulateRgb(data, rgbSums);
		
		if (sampleIndex == windowSize) {
			sampleIndex = 0;
		}
		
		// Only the red sum feeds beat detection; green is used just for the finger check.
		samples[sampleIndex++] = rgbSums[0];

		if (frameCount%30 == 0) {
			currentTime = System.currentTimeMillis();
			if (frameCount == 0) {
				startTime = currentTime;
			}
			
			//取前200帧
			if (frameCount < 200) {
				if (currentTime != startTime) {
					// Measured rate in fps times 1000: 300 frames over 10000 ms gives 30000. It is
					// only re-estimated during the first 200 frames.
					samplingRate = 1000*1000*frameCount/(currentTime - startTime);
					
					if (samplingRate <= 0) {
						samplingRate = 25000;
					}
				}
			}

			if (frameCount != 0) {
				Log.d("CameraView", "mspf:"+ ((currentTime - startTime)/frameCount) +", calced sampling rate:"+ samplingRate);
			}
			
			// Red below three times green is treated as the finger no longer covering the lens.
			if (rgbSums[0] < 3*rgbSums[1]) {
				if (listener != null) {
					listener.onFingerLost();
				}
			}
		}
		
		++frameCount;
		
		double average = averageSample();
		// Trend is judged only once the window has been filled at least once.
		if (frameCount >= windowSize) {
			if (average > previousAverage) {
				trend = 1;
			} else if (average < previousAverage) {
				trend = -1;
			} else {
				trend = 0;
			}
			
			if (rgbSums[0] < 3*rgbSums[1]) {
				Log.d("CameraView", "not holding fingers right?!!!!!!!!!");
			} else if ((trend < previousTrend) && ((frameCount - lastBeatFrame) > (samplingRate/2000))) {
				final int onePeriod = frameCount - lastBeatFrame;
				periods[(periodCount++)%15] = onePeriod;
				
				// Until 15 intervals exist, only the filled slots are averaged.
				int count = periodCount >= 15 ? 15: periodCount;
				int totalPeriods = 0;
				
				for (int i = 0; i < count; ++i) {
					totalPeriods += periods[i];
				}
					
				if (count > 1) {
					double bpmCount = (double)(totalPeriods)/(double)count;
					// Average interval in frames divided by fps gives seconds per beat; 24 frames
					// at 30000 is 0.8 s, which is 1.25 Hz or 75 bpm.
					double frequency = 1./((double)bpmCount*1./(samplingRate/1000.0d));
					double bpm = frequency*60.0;
					
					Log.d("fucked", "onePeriod:"+ onePeriod +",allPeriod:"+ totalPeriods +",limit:"+ count +",sr:" + samplingRate + "bpm:"+ bpm);
					
					boolean isStable = false;
					
					if (lastBpm != 0) {
						int diff = (int)bpm - lastBpm;
						bpmDiffs[(diffIndex++)%8] = Math.abs(diff);
						Log.d("CameraView", "total diff:"+ sumBpmDiffs() +", this diff:"+ Math.abs(diff));

					}
					
					// Stable needs at least 9 recorded changes, and the last 8 must total at most
					// 4 bpm.
					if (diffIndex > 8) {
						if (sumBpmDiffs() <= 4) {
							isStable = true;
						}
					}
					
					if (listener != null) {
						// The first reading is held back until at least 4 beats have been counted.
						if (periodCount > 3) {
							listener.onBpm((int)bpm);
						}
				
						if (isStable) {
							Log.d("CameraView", "bpm is stable now");
							listener.onBpmStable();
						}
						
						lastBpm = (int)bpm;						
					}
				}
				
				lastBeatFrame = frameCount;
			}
		}
		
		previousTrend = trend;
		previousAverage = average;
		// Only one buffer is queued, so the next frame is delivered only after this one is handed
		// back.
		currentCamera.addCallbackBuffer (data);
	}
	
	private HeartBeatListener listener;
	
	public void setOnHeartBeatListener(HeartBeatListener l) {
		listener = l;
	}
	
	private Camera.Size previewSize;
	
	@Override
	@SuppressLint("NewApi")
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d("CameraView", "surface w:"+ width +",h:"+ height);
		// The surface can change more than once, so any open camera is released before it is
		// opened again.
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
		}
		camera = Camera.open();
		if (camera == null) {
			Log.e("CameraView", "open camera failed?");
			return;
		}
		
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		// Ascending by width plus height, so get(0) is the smallest size and the per-frame work
		// stays low.
		Collections.sort(previewSizes, new PreviewSizeComparator());
			
		previewSize = previewSizes.get(0);
		periods = new int[15];
		
		for (int i = 0; i < periods.length; ++i) {
			periods[i] = 0;
		}
		
		Log.d("CameraView", "first size, w:"+ previewSize.width +",h:"+ previewSize.height);
			
		parameters.setPreviewSize(previewSize.width, previewSize.height);
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		
		List<int[]> fpsRangs = parameters.getSupportedPreviewFpsRange();
		// Only fixed ranges where min equals max are taken; if several exist, the last one in the
		// list is kept.
		for (int[] r: fpsRangs) {
			System.out.println("start range...");
			if (r.length == 2) {
				if (r[0] == r[1]) {
					parameters.setPreviewFpsRange(r[0], r[1]);
					samplingRate = r[0];
				}
			}
		}
			
		Log.d("CameraView", "sampling rate:"+ samplingRate);
		if (samplingRate == -1) {
			// With no fixed range, the window is 8 frames and the rate is assumed to be 25 fps.
			windowSize = 8;
			samplingRate = 25000;
		} else {
			// window holds roughly a third of a second of frames
			windowSize = (int) (samplingRate/3000); 
		}
		
		Log.d("CameraView", "record size:"+ windowSize);
		samples = new double[windowSize];
		camera.setParameters(parameters);
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Sized at 12 bits per pixel, matching the luma-plus-chroma layout that accumulateRgb
		// reads.
		camera.addCallbackBuffer(new byte[previewSize.height*previewSize.width*3/2]);
		camera.setPreviewCallbackWithBuffer(this);
		camera.startPreview();
		
		if (CoreData.activity != null) {
			CoreData.activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		
		// Undoes the keep-screen-on flag set in surfaceChanged.
		CoreData.activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	public interface HeartBeatListener {
		public void onFingerLost();
		public void onBpm(int bpm);
		public void onBpmStable();
	}
}
