/*
 * Reads one block of microphone samples on each run, stores the raw block in the fragment's wave
 * buffer, turns a downsampled slice of it into FFT magnitudes and passes the collected spectra to
 * the fragment's callback. A run does nothing unless recording has started and is not paused, the
 * rate gate lets it through, the first group has items and the recorder reports it is recording.
 * The fragment's wave and spectrum buffers are touched here only while holding their own locks.
 */
package com.ws.up.ui.frags.scene;

import android.media.AudioRecord;
import android.util.Log;

import com.ws.up.frame.CoreData;
import com.ws.up.ui.service.Complex;
import com.ws.utils.Util;

import java.util.ArrayList;

class AudioRecordTask implements Runnable {
  final MusicFragment.VoiceRecorder fragment;
  short[] samples, buffer;
  Util.RateGate averager;

  AudioRecordTask(MusicFragment.VoiceRecorder pFragment) {
    fragment = pFragment;
    samples = new short[fragment.minBufferSize];
    buffer = new short[8192];
    averager = new Util.RateGate(120L);
  }

  @Override
  public void run() {
    if(!fragment.started || fragment.paused || !averager.tryPass() || CoreData.getFirstGroup().getItemCount() == 0)
      return;
    /** 读取帧数据, 准备写入 */
    if(fragment.recordHandle.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
      return;
    // Requests only an eighth of minBufferSize, so readCount is at most that many samples.
    int readCount = fragment.recordHandle.read(samples, 0, fragment.minBufferSize / 8);
    synchronized (fragment.waveBuffer) {
      fragment.waveBuffer.add(samples);
    }
    // fftSize comes from readCount through floorPowerOfTwo, and only that many samples are copied
    // into buffer.
    fragment.fftSize = MusicFragment.VoiceRecorder.floorPowerOfTwo(readCount);
    System.arraycopy(samples, 0, buffer, 0, fragment.fftSize);
    /** 对时域数据执行FFT变换得到频域数据 */
    int[] freqData = new int[(fragment.fftSize + fragment.sampleGroups - 1) / fragment.sampleGroups];
    Complex[] curFftData = new Complex[freqData.length];
    // Takes every sampleGroups-th sample, giving ceil(fftSize / sampleGroups) FFT points; e.g.
    // fftSize 256 with sampleGroups 4 uses indexes 0, 4, ..., 252, which is 64 points.
    for (int index = 0; index < fragment.fftSize; index += fragment.sampleGroups)
      curFftData[index / fragment.sampleGroups] = new Complex(buffer[index]);
    MusicFragment.VoiceRecorder.fft(curFftData, curFftData.length);
    // Each magnitude is truncated to an int.
    for (int index = 0; index < freqData.length; index++)
      freqData[index] = (int)curFftData[index].magnitude();
    /** FFT变换结束, 得到频域数据的模 */
    ArrayList dataList = new ArrayList<int[]>();
    synchronized (fragment.spectrumBuffer) {
      fragment.spectrumBuffer.add(freqData);
      if(fragment.spectrumBuffer.size() == 0)
        return;
      // The list is copied and emptied under the lock, so the callback below works on its own list
      // while the recorder keeps adding.
      dataList = (ArrayList) fragment.spectrumBuffer.clone();
      fragment.spectrumBuffer.clear();
    }

    // With no callback set, the collected spectra are simply dropped.
    if(fragment.callback != null){
      Log.d(MusicFragment.TAG, "new record value:     " + dataList.toString());
      fragment.callback.onMusicFound(dataList);
    }
    Log.i(MusicFragment.TAG, "end stamp");
  }
}
