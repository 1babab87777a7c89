/*
 * Runs a two-page music screen that either plays songs through a bound MusicPlayService or listens
 * to the microphone through VoiceRecorder, switching between the two when the mode buttons are
 * clicked. onCreateView starts and binds the service, and MusicServiceConnection stores it in
 * playService. Until then playService is null, so most handlers check it before use. The lifecycle
 * drives the recorder: onStart builds a fresh VoiceRecorder, onResume and onPause resume and pause
 * it, and onStop releases it. The song list reads the service playlist live through SongDataList,
 * and the pager shows both pages in music mode but only the playing page in record mode.
 */
package com.ws.up.ui.frags.scene;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.config.UIConfig;
import com.ws.up.ui.config.UiHelper;
import com.ws.up.ui.service.Complex;
import com.ws.up.ui.service.MusicInfo;
import com.ws.up.ui.service.MusicPlayService;
import com.ws.up.ui.view.CustomViewPager;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** 音乐场景. */
public class MusicFragment extends Fragment implements View.OnClickListener {

	// Debug
	static final String TAG = MusicFragment.class.getSimpleName();
	
	// Components
	ImageView addManualButton;
	CustomViewPager viewPager;
	/**
	 * Pager pages in order: index 0 is the playing page and index 1 is the list page, which the
	 * list button scrolls to.
	 */
	private ArrayList pageViews;
	private View playingPage;
	private View listPage;
	RelativeLayout tipDialog;
	ProgressBar searchingProgress;
	TextView workingTip;
	ListView songListView;
	SongListAdapter songAdapter;
	
	private PlayerPagerAdapter pagerAdapter;
	
	/**
	 * Null until the bound service connects, and null again after it disconnects.
	 */
	MusicPlayService playService;
	/**
	 * With no service this list reports size 0, so the adapter shows nothing until
	 * onServiceConnected replaces it with a service-backed list.
	 */
	private SongDataList songData = new SongDataList(null);
	
	// UI elements
	
	// playing page
	ImageView playModeButton; // 播放模式按钮
	SeekBar seekBar; // progress bar
	ImageView playButton; // play button
	private ImageView nextButton; // next button
	
	private ImageView listButton;
	private ImageView musicModeButton, recordModeButton;
	private ImageView recordIcon;
	TextView songNameView;
	TextView artistView;
	
	// Common data
	private VoiceRecorder recorder = new VoiceRecorder();
	private MusicServiceConnection serviceConnection = new MusicServiceConnection();
	/**
	 * True in playback mode and false in record mode; it decides which controls are shown and
	 * whether onResume restarts microphone capture.
	 */
	private boolean musicMode = true; // play music(or record voice flag)
	Handler handler = new Handler();
	
	// Music play callback
	MusicPlayService.PlayListener playCallback = new PlayServiceCallback(this);
	Util.Throttle throttle = new Util.Throttle(120L);
	
	// Voice recorder callback
	private MusicPlayService.MusicListCallback playbackListener = new LevelColorListener(this);
	
	// ///////////////// Music tool functions //////////
	
	final void refreshUi() {
		// Posting through the handler runs the update on the handler's thread, so this may be
		// called from service callbacks on other threads.
		handler.post(new PlayStateUpdater(this));
	}
	
	// ///////////////// Voice functions //////////
	private void resumeRecording() {
		recorder.resumeRecording();
	}
	
	private void pauseRecording() {
		recorder.pauseRecording();
	}
	
	// //////////////// record state UI functions //////////////
	private void updateViewMode(boolean isMusicMode) {
		if (isMusicMode) {
			recordIcon.setBackgroundResource(R.drawable.icon_music_note);
			viewPager.setCanScroll(true);
		} else {
			recordIcon.setBackgroundResource(R.drawable.icon_record_note);
			viewPager.setCurrentItem(0);
		}
	}
	
	// //////////////// events /////////////////////
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Binds only when not connected yet; the started service keeps running after onDestroy
		// unbinds.
		if (playService == null) {
			// Start background music service and bind
			Log.d(TAG, "music intent: " + UIConfig.musicServiceAction);
			Intent intent = new Intent(CoreData.application, MusicPlayService.class);
			getActivity().startService(intent);
			getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Inflate views
		View view = inflater.inflate(R.layout.frag_music, null);
		
		addManualButton = (ImageView) view.findViewById(R.id.add_music_manual);
		addManualButton.setOnClickListener(this);
		// Alpha 0 makes the button invisible, but it still receives clicks.
		addManualButton.setAlpha(0.0f); // Hidden
		
		viewPager = (CustomViewPager) view.findViewById(R.id.music_pager);
		viewPager.setOnPageChangeListener(new PagerAnimListener(this));
		
		// 初始化两个界面
		pageViews = new ArrayList();
		playingPage = View.inflate(getActivity(), R.layout.music_playing, null);
		listPage = View.inflate(getActivity(), R.layout.music_list, null);
		pageViews.add(playingPage);
		pageViews.add(listPage);

		// Custom views
		tipDialog = (RelativeLayout) listPage.findViewById(R.id.tip_dialog);
		searchingProgress = (ProgressBar) listPage.findViewById(R.id.searching_anim);
		workingTip = (TextView) listPage.findViewById(R.id.working_tip);
		
		// for view page
		pagerAdapter = new PlayerPagerAdapter();
		pagerAdapter.setPages(pageViews);
		viewPager.setAdapter(pagerAdapter);
		
		// for list
		songListView = (ListView) listPage.findViewById(R.id.lst_music);
		songAdapter = new SongListAdapter();
		songListView.setAdapter(songAdapter);
		
		// for play
		// 进度条
		seekBar = (SeekBar) view.findViewById(R.id.sb_music);

		handler.post((new ProgressUpdater(this)));
		seekBar.setOnSeekBarChangeListener(new SeekStopListener(this));
		
		// 音乐播放按钮(暂停或播放)
		playButton = (ImageView) view.findViewById(R.id.img_music_play);
		
		// 播放下一首按钮
		nextButton = (ImageView) view.findViewById(R.id.img_music_next);
		
		// 音符按钮
		musicModeButton = (ImageView) view.findViewById(R.id.img_music);
		
		// 录音按钮
		recordModeButton = (ImageView) view.findViewById(R.id.img_music_record);
		
		playButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		musicModeButton.setOnClickListener(this);
		recordModeButton.setOnClickListener(this);
		
		// playing status
		recordIcon = (ImageView) playingPage.findViewById(R.id.img_music_record);
		
		songNameView = (TextView) playingPage.findViewById(R.id.tv_music_name);
		artistView = (TextView) playingPage.findViewById(R.id.tv_music_artist);
		playModeButton = (ImageView) playingPage.findViewById(R.id.img_music_play_mode);
		playModeButton.setOnClickListener(this);
		
		listButton = (ImageView) playingPage.findViewById(R.id.music_list);
		listButton.setOnClickListener(this);
		
		return view;
	}
	
	// ////////Process music scan result//////////////
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent mData) {
		Log.d(TAG, "onActivityResult ");
		
		// Scan the location of the picked music
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && mData != null) {
			UiHelper.showToast(R.string.searching_music, false);
			Uri uri = mData.getData();
			if (playService != null) {
				playService.scanDirectory(uri.getPath());
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Releases the previous recorder's AudioRecord if it is still initialized, including the
		// one built by the field initializer before the first start.
		if (recorder.recordHandle.getState() == AudioRecord.STATE_INITIALIZED) {
			recorder.recordHandle.release();
		}
		recorder = new VoiceRecorder();
		recorder.setCallback(playbackListener);
		// This only schedules the record task; the microphone is started later by resumeRecording,
		// and only in record mode.
		recorder.startRecording();
		// Set the play listener
		if (playService != null) {
			playService.setPlayListener(playCallback);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (musicMode == false) {
			resumeRecording();
		}
		refreshUi();
	}
	
	@Override
	public void onPause() {
		pauseRecording();
		if (playService != null) {
			// Index and progress are saved to uiConfig before super.onPause() runs.
			CoreData.getInstance().uiConfig.lastMusicPlayIdx = playService
					.getCurrentIndex();
			CoreData.getInstance().uiConfig.lastPlayDur = playService.getProgress();
		}
		super.onPause();
	}
	
	@Override
	public void onStop() {
		if (playService != null) {
			playService.setPlayListener(null);
		}
		recorder.setCallback(null);
		recorder.stopRecording();
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		getActivity().unbindService(serviceConnection);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// Every click animates its view, including the nested onClick calls below.
		UiHelper.ViewAnimator.playDefault(v).start();
		int id = v.getId();
		// Play music mode
		if (id == R.id.img_music) {
			if (musicMode == false) {
				// musicMode must become true before onClick(playButton), or the play branch would
				// call onClick(musicModeButton) again and recurse.
				musicMode = true;
				if (!playService.isPlaying()) {
					onClick(playButton);
				}
				seekBar.setEnabled(true);
				listButton.setVisibility(View.VISIBLE);
				songNameView.setVisibility(View.VISIBLE);
				artistView.setVisibility(View.VISIBLE);
				
				musicModeButton.setBackgroundResource(R.drawable.icon_music_highlight);
				recordModeButton.setBackgroundResource(R.drawable.icon_music_record_normal);				
				
				// Pause the recorder
				pauseRecording();
				updateViewMode(musicMode);
				
				// Set the playing page to be the first
				ArrayList list = new ArrayList();
				list.clear();
				list.add(playingPage);
				list.add(listPage);
				pagerAdapter.setPages(list);
				pagerAdapter.notifyDataSetChanged();
			}
		} // Voice recording mode
		else if (id == R.id.img_music_record) {
			if (musicMode == true) {
				// Playback is paused through the play button while musicMode is still true; once
				// it is false, the play branch would switch back to music mode instead.
				if (playService != null && playService.isPlaying()) {
					onClick(playButton);
				}
				musicMode = false;
				seekBar.setEnabled(false);
				listButton.setVisibility(View.INVISIBLE);
				songNameView.setVisibility(View.INVISIBLE);
				artistView.setVisibility(View.INVISIBLE);
				musicModeButton.setBackgroundResource(R.drawable.icon_music_normal);
				recordModeButton.setBackgroundResource(R.drawable.icon_music_record_highlight);
				
				// With one page the list page can't be reached, and updateViewMode then moves the
				// pager to page 0.
				ArrayList list = new ArrayList();
				list.clear();
				list.add(playingPage);
				pagerAdapter.setPages(list);
				pagerAdapter.notifyDataSetChanged();
				
				updateViewMode(musicMode);
				resumeRecording();
			}
		} // 如果在播放，则点击后暂停，否则播放
		else if (id == R.id.img_music_play) {
			if (musicMode == false) {
				// Switching to music mode already starts playback when nothing is playing, so no
				// toggle follows here.
				onClick(musicModeButton);
			} else if (playService != null) {
				// A negative index means no track was chosen yet, so playback starts at the first
				// track.
				if (playService.getCurrentIndex() < 0) {
					playService.playAt(0);
				} else {
					playService.setPlaying(!playService.isPlaying());
				}
			} else {
				UiHelper.showToast(R.string.music_not_ready, true);
			}
		} else if (id == R.id.img_music_next) {
			if (musicMode == false) {
				// Leaves record mode first, then the next track is played below.
				onClick(musicModeButton);
			}
			if (playService != null) {
				playService.playNext();
			}
		} else if (id == R.id.img_music_play_mode) {
			if (playService != null) {
				// Cycle through the three play modes
				int mode = (playService.getPlayMode() + 1) % 3;
				playService.setPlayMode(mode);
			}
		} else if (id == R.id.music_list) {
			viewPager.setCurrentItem(1, true);
		} else if (id == R.id.add_music_manual && playService != null) {
			UiHelper.showToast(R.string.searching_music, false);
			// The storage load runs on the TaskPool queue, not inside the click handler.
			TaskPool.getQueue().post(new StorageLoadTask(this));
		}
	}
	
	// //////////////////////////Classes////////////////////////
	
	// Page adapter
	private class PlayerPagerAdapter extends PagerAdapter {
		
		/**
		 * 页卡视图集合
		 */
		private ArrayList pages;
		
		/**
		 * 获得页卡数
		 */
		@Override
		public int getCount() {
			// Before setPages is called the pager has no pages.
			return pages == null ? 0 : pages.size();
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the page view and returns that same view as the key that destroyItem later
			// removes.
			container.addView((View) pages.get(position));
			return pages.get(position);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		/**
		 * Replaces the list by reference; the caller must call notifyDataSetChanged.
		 */
		public void setPages(ArrayList pages) {
			this.pages = pages;
		}
	}
	
	// List adapter
	class SongListAdapter extends BaseAdapter {
		final MusicFragment outer = MusicFragment.this;
		
		/**
		 * Starts empty and is replaced by a service-backed SongDataList once the service connects.
		 */
		private List songs = new LinkedList();
		
		private SongListAdapter() {
		}
		
		/**
		 * Replaces the backing list by reference; callers notify the adapter afterwards.
		 */
		public void setSongs(List data) {
			if (songs != null) {
				songs = data;
			}
		}
		
		@Override
		public int getCount() {
			return songs.size();
		}
		
		@Override
		public Object getItem(int position) {
			return songs.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are reused, so the click listener and all three fields are reset for each
				// position below.
				convertView = View.inflate(getActivity(), R.layout.adapter_music_lst_item, null);
			}
			// A new listener is bound on every call, so a recycled row acts on its current
			// position.
			convertView.setOnClickListener(new PlayPositionClickListener(this, position));
			TextView songView = (TextView) convertView.findViewById(R.id.tv_music_name);
			TextView writerView = (TextView) convertView.findViewById(R.id.tv_music_artist);
			ImageView musicIcon = (ImageView) convertView.findViewById(R.id.img_music_icon);
			songView.setText(((MusicInfo) songs.get(position)).title);
			writerView.setText(((MusicInfo) songs.get(position)).artist);
			// The note icon shows only on the row whose song is flagged as playing.
			musicIcon.setVisibility((((MusicInfo) songs.get(position)).playing) ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
	
	// List wrapper
	private static class SongDataList extends LinkedList {
		
		MusicPlayService playService = null;
		
		public SongDataList(MusicPlayService playService) {
			this.playService = playService;
		}
		
		public MusicInfo getSong(int pos) {
			// Returns null when no service is attached.
			return (this.playService != null) ? this.playService.getMusicAt(pos)
					: null;
		}
		
		@Override
		public Object get(int index) {
			return getSong(index);
		}
		
		@Override
		public int size() {
			return (playService != null) ? playService.getPlaylistSize() : 0;
		}
	}
	
	// //////////////////////////////////////Static classes///////////////////////////
	
	// Voice recorder
	public static class VoiceRecorder {
		
		/**
		 * Default only; the constructor always recomputes it from the buffer size.
		 */
		int sampleGroups = 4;
		ArrayList waveBuffer = new ArrayList();
		ArrayList spectrumBuffer = new ArrayList();
		int fftSize = 256;
		// data buffer
		int minBufferSize = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		MusicPlayService.MusicListCallback callback;
		private AtomicBoolean busy = new AtomicBoolean(false);
		private Runnable recordTask = new AudioRecordTask(this);
		
		AudioRecord recordHandle;
		boolean started = false;
		boolean paused = false;
		
		public VoiceRecorder() {
			this(AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
		}
		
		public VoiceRecorder(int minBufferSize) {
			this.minBufferSize = minBufferSize;
			// Initialize the recorder
			this.minBufferSize = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// One group per 128 bytes of buffer, rounded down to a power of two so the FFT length
			// stays one, with at least one. A 640-byte buffer gives 4. Values of 128 or less,
			// including the negative error codes getMinBufferSize can return, give 1.
			this.sampleGroups = (int) ((this.minBufferSize > 128) ? floorPowerOfTwo(this.minBufferSize / 128)
					: 1);
			// Created idle; capture begins only when resumeRecording calls startRecording.
			this.recordHandle = new AudioRecord(
					MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					this.minBufferSize);
		}
		
		/**
		 * In-place radix-2 fast fourier transform.
		 * 
		 * @param x
		 *            array of complex numbers
		 * @param num
		 *            size of array (a power of 2)
		 */
		public static void fft(Complex[] x, int num) {
			Complex w = new Complex();
			new Complex();
			int half = num / 2;
			// number of levels (log2 of num)
			int lev = 1;
			int n = num;
			while (true) {
				n /= 2;
				if (n == 1) {
					break;
				}
				lev++;
			}
			// Bit reversal reordering
			int last = num - 2;
			int j = half;
			// j holds the bit-reversed value of i, and swapping only when i < j moves each pair
			// once. For num = 8: i=1 gives j=4 (swap), i=2 gives j=2, and i=3 gives j=6 (swap).
			for (int i = 1; i <= last; i++) {
				if (i < j) {
					Complex temp = x[j];
					x[j] = x[i];
					x[i] = temp;
				}
				int k = half;
				// Adds 1 to j in reversed bit order: it clears the top set bits while j >= k, then
				// the next line sets the first clear one.
				for (; j >= k; j -= k, k /= 2) {
				}
				j += k;
			}
			// Butterflies
			for (int l = 1; l <= lev; l++) {
				// Stage l merges blocks of size le = 2^l, using twiddle w = e^(-i*2*pi*m/le) for
				// offset m within each half block.
				int le = (int) Math.pow(2.0, l);
				int le_2 = le / 2;
				for (int m = 0; m < le_2; m++) {
					float theta = 6.2831855F / le; // 2 * PI / le
					w.real = Math.cos(m * theta);
					w.imaginary = Math.sin(theta * m) * -1.0;
					for (int i = m; i < num; i += le) {
						int ip = i + le_2;
						Complex temp = x[ip].multiply(w);
						// x[ip] is computed before x[i] changes, because both outputs need the old
						// x[i].
						x[ip] = x[i].subtract(temp);
						x[i] = x[i].add(temp);
					}
				}
			}
		}
		
		/**
		 * Returns the largest power of two not above n; for n = 5, x runs 1, 2, 4, 8 and 4 is
		 * returned. For n <= 0 it returns 0.
		 */
		static int floorPowerOfTwo(int n) {
			int x = 1;
			while (x <= n) {
				x <<= 1;
			}
			return x >> 1;
		}
		
		public void startRecording() {
			// Make sure the recorder is not in use
			while (!busy.compareAndSet(false, true))
				; // Blocks until acquire.
			Log.i(TAG, "Start to init record!");
			// Core task
			if (this.started == false) {
				this.started = true;
				// Scheduled only when not already started, so repeated calls don't queue the task
				// twice.
				TaskPool.getQueue().schedule(this.recordTask, 120L, 0L);
			}
			paused = false;
			busy.set(false); // Release
		}
		
		public void setCallback(MusicPlayService.MusicListCallback callback) {
			this.callback = callback;
		}
		
		/**
		 * Stops capture and releases the AudioRecord. A released AudioRecord can't record again,
		 * which is why onStart builds a new VoiceRecorder.
		 */
		public void stopRecording() {
			// Make sure the recorder is not in use
			while (!busy.compareAndSet(false, true))
				; // Blocks until acquire.
			Log.i(TAG, "Start to release record!");
			if (this.started == true) {
				started = false;
				TaskPool.getQueue().remove(recordTask);
				if (recordHandle.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					recordHandle.stop();
				}
				if (recordHandle.getState() == AudioRecord.STATE_INITIALIZED) {
					recordHandle.release();
				}
			}
			busy.set(false); // Release
		}
		
		/**
		 * Stops capture but keeps the AudioRecord, so resumeRecording can restart it.
		 */
		public void pauseRecording() {
			// Make sure the recorder is not in use
			while (!busy.compareAndSet(false, true))
				; // Blocks until acquire.
			Log.i(TAG, "Start to pause record!");
			paused = true;
			if (recordHandle.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				recordHandle.stop();
			}
			busy.set(false); // Release
		}
		
		public void resumeRecording() {
			// Make sure the recorder is not in use
			while (!busy.compareAndSet(false, true))
				; // Blocks until acquire.
			Log.i(TAG, "Start to resume record!");
			paused = false;
			// Starts capture only from the stopped state, so a second resume does nothing.
			if (recordHandle.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
				recordHandle.startRecording();
			}
			busy.set(false); // Release
		}
	}
	
	// Service Connection callback
	class MusicServiceConnection implements ServiceConnection {
		final MusicFragment outer = MusicFragment.this;
		
		private MusicServiceConnection() {
		}
		
		private void searchLocalMusic() {
			// Scan external storage
			String stage = Environment.getExternalStorageState();
			if (stage.equals(Environment.MEDIA_MOUNTED)) {
				Log.d(TAG, "Extenal storage mounted and start to search music!");
				TaskPool.getQueue().post(
						new SyncPlaybackTask(this));
			}
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(TAG, "Music service connected, start to process list and so on...");
			playService = ((MusicPlayService.LocalBinder) service)
					.getService();
			// Set the play listener
			playService.setPlayListener(playCallback);
			// Update the view
			playCallback.onPlaylistChanged();
			// Search local music
			searchLocalMusic();
			
			// Update play list
			songData = new SongDataList(playService);
			songAdapter.setSongs(songData);
			songAdapter.notifyDataSetChanged();
			// Refresh status
			refreshUi();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.i(TAG, "Music service disconnected...");
			
			// The listener is cleared while the reference is still set, and then the reference is
			// dropped so later handlers see no service.
			playService.setPlayListener(null);
			
			playService = null;
		}
	}
	
}
