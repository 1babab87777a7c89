/*
 * An Android bound service that collects tracks from the media store and the file system, keeps
 * them as a sorted playlist and plays them with one MediaPlayer. Scans fill scannedTracks under
 * the searching flag. refreshPlaylist then merges in the old playlist, drops duplicate paths,
 * sorts by artist and title and swaps the result in, keeping currentIndex on the same track.
 * Playback flows through playAt and preparePlayer to PlaybackPreparedListener, which starts the
 * track, and then to PlaybackCompletionListener, which calls playNext. onCreate must run before
 * any playback call because it creates the player, the visualizer feeding the spectrum path and
 * the noisy-audio receiver; onDestroy releases them.
 */
package com.ws.up.ui.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;

import com.ws.up.R;
import com.ws.up.frame.CoreData;
import com.ws.up.ui.config.UiHelper;
import com.ws.utils.MusicInfoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * MusicPlayService uses to finding music from system and manage play.
 */
public class MusicPlayService extends Service
{
    /**
     * ColorUpdateTask and SpectrumDispatcher also use this as their log tag.
     */
    static final String TAG = MusicPlayService.class.getSimpleName();

    /**
     * Pauses playback when the system broadcasts that audio is becoming noisy, such as when
     * headphones are unplugged. An instance built with the no-argument constructor has no service,
     * so it neither registers nor reacts.
     */
    public static class MusicIntentReceiver extends BroadcastReceiver
    {
        private MusicPlayService service = null;

        public MusicIntentReceiver() {}

        //通过引用传进服务以方便调用服务的函数
        public MusicIntentReceiver(MusicPlayService _service)
        {
            service = _service;
            if (null != service)
                //将该类实例注册到系统中
                service.registerReceiver(this,
                                         new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }

        /**
         * Undoes the registration made by the service constructor; onDestroy calls it for
         * noisyReceiver.
         */
        public void unregister()
        {
            if (null != service)
                service.unregisterReceiver(this);
        }

        //接受广播后的处理，作为BroadcastReceiver的子类，必须实现这里的方法
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                //暂停播放音乐
                if (null != service)
                    service.setPlaying(false);
            }
        }
    }

    /**
     * onBind returns this binder, so clients in the same process get the service instance
     * directly.
     */
    public class LocalBinder extends Binder
    {
        public MusicPlayService getService()
        {
            return MusicPlayService.this;
        }
    }

    public static interface MusicListCallback
    {
        void onMusicFound(ArrayList musics);
    }

    public static interface SpectrumListener
    {
        /**
         * 当频谱数据更新时这里被调用
         *
         * @param data
         *         绘制用数据，大小为采样数据的4倍，每4个数据
         *         用来描绘一条线，分别为start.x, start.y, end.x, end.y
         * @param points
         *         各频谱条的DB值
         */
        void onSpectrum(float[] data, int[] points);
    }

    /**
     * A base class with empty hooks, so a listener overrides only the events it needs. The service
     * calls these hooks from its own methods and from the player callbacks.
     */
    public static class PlayListener
    {
        public void onTrackChanged(MusicInfo info) {}

        public void onPlaylistChanged() {}

        public void onPlayModeChanged(int oldMode,
                                      int newMode) {}

        public void onPause() {}

        public void onResume() {}

        /* 音量(DB)更新 */
        public void onLevel(double decibel) {}

        public void onTrackEnded() {}
    }

    /**
     * collectMusicFromFile adds only names ending in .mp3; files with the other extensions match
     * but are skipped.
     */
    public static final String[] audioExtensions = new String[]{".mp3", ".wma", ".ogg", ".acc"};
    private final boolean initFlag = false;
    private LocalBinder binder;
    private MediaPlayer player;
    private MusicIntentReceiver noisyReceiver;
    /**
     * The position in playlist of the selected track, where -1 means none. After sorting,
     * refreshPlaylist moves it to that track's new position.
     */
    int currentIndex = -1;
    /**
     * Every refresh replaces this with a new list object. A reference held from before the refresh
     * does not see later changes.
     */
    List playlist = new LinkedList();
    /**
     * A staging list that scans fill. refreshPlaylist promotes it to playlist and starts a new,
     * empty one.
     */
    private List scannedTracks = new LinkedList();
    /**
     * Never null after setPlayListener, which substitutes FallbackPlayListener for null.
     */
    PlayListener listener = new DefaultPlayListener(this);
    /**
     * The track whose playing flag is set. PlaybackPreparedListener moves the flag when a new
     * track starts.
     */
    MusicInfo currentMusic = null;
    private Equalizer equalizer;
    //频谱数据监听器
    SpectrumListener spectrumListener = new SpectrumDispatcher(this);
    Visualizer visualizer;

    //数据回调函数，当有频谱数据更新是会被调用
    Visualizer.OnDataCaptureListener captureListener = new VisualizerDataListener(this);
    /*-----------------start of find audio files--------*/
    private static boolean externalScanned = false;
    private MediaScannerConnection scanConnection;
    private MediaScanListener scanClient;
    /**
     * Guards scanMediaStore and scanDirectoryWithExtensions. A call made while another scan runs
     * is logged and dropped, not queued.
     */
    public AtomicBoolean searching = new AtomicBoolean(false);

    /*-----------------end of find audio files--------*/
    public MusicPlayService()
    {
        // Only scanDirectory connects the scanner connection; its client then drives a
        // file-by-file system scan.
        scanClient = new MediaScanListener();
        scanConnection = new MediaScannerConnection(this, scanClient);
    }

    /**
     * Adds one track for each matching extension entry, so with audioExtensions the result is 0 or
     * 1. Files for which the tag parser returns null are skipped.
     */
    private final int collectMusicFromFile(File inFile,
                                           String[] extensions)
    {
        int count = 0;
        String name = inFile.getAbsolutePath();

        for (int i = 0; i < extensions.length; ++i)
            if (name.endsWith(extensions[i])
                && extensions[i].equals(".mp3"))
            {
                MusicInfoUtils.SongInfo info = MusicInfoUtils.parseSongInfo(name);
                Log.d(TAG, "Find new music:  " + info);

                if (null != info)
                {
                    MusicInfo mi = new MusicInfo();
                    mi.path = name;
                    mi.title = info.title;
                    mi.album = info.album;
                    mi.artist = info.artist;
                    scannedTracks.add(mi);
                    ++count;
                }
            }
        return count;
    }

    /**
     * Returns the count of tracks found directly inside inFile. Tracks from subdirectories still
     * land in scannedTracks but are not counted here. A directory with direct hits is remembered
     * in userScanDir.
     */
    private final int collectMusicFromDir(File inFile,
                                          String[] extensions,
                                          boolean recursive)
    {
        int count = 0;
        // A null file, or a null or empty extension list, yields 0 without touching scannedTracks.
        if (null != inFile && null != extensions && extensions.length != 0)
        {
            if (inFile.isDirectory())
            {
                // listFiles returns null for an unreadable directory, and then nothing is
                // collected.
                File[] childs = inFile.listFiles();
                if (null != childs)
                    for (int i = 0; i < childs.length; ++i)
                        if (!childs[i].isDirectory())
                            count += collectMusicFromFile(childs[i], extensions);
                        else if (recursive)
                            collectMusicFromDir(childs[i], extensions, recursive);

                if (count > 0)
                {
                    Log.i(TAG, "Find a dir contains music and saved: " + inFile.getAbsolutePath());
                    // Every later scanMediaStore rescans remembered folders without recursion.
                    CoreData.getInstance().uiConfig.userScanDir.add(inFile.getAbsolutePath());
                }
            }
            else
                count += collectMusicFromFile(inFile, extensions);

        }
        return count;
    }

    private void refreshPlaylist()
    {
        // Taken before the list is rebuilt, so the selection can be found again by its path.
        MusicInfo current = getMusicAt(currentIndex);
        // The old playlist goes in front. After the stable sort by path, its entry is first in
        // each duplicate run and is the one kept.
        scannedTracks.addAll(0, playlist);
        Collections.sort(scannedTracks, new PathComparator(this)); //first sort by path
        //delete duplicated paths
        for (int i = 0; i < scannedTracks.size() - 1; ++i)
            if (((MusicInfo) scannedTracks.get(i)).path.equals(((MusicInfo) scannedTracks.get(i + 1)).path))
                scannedTracks.remove(i-- + 1);

        // Entries with equal artist-and-title keys keep their path order, because Collections.sort
        // is stable.
        Collections.sort(scannedTracks, new ArtistTitleComparator(this));
        // The current track's path always survives deduplication, so currentIndex is updated
        // whenever a track was selected.
        if (null != current)
            for (int i = 0; i < scannedTracks.size(); ++i)
                if (((MusicInfo) scannedTracks.get(i)).path.equals(current.path))
                    currentIndex = i;
        // Listeners are told only after the new list is in place. A fresh staging list keeps the
        // next scan from reusing this one.
        playlist = scannedTracks;
        listener.onPlaylistChanged();
        scannedTracks = new LinkedList();
    }

    /**
     * Returns -1 for a null or empty playlist, and playAt ignores -1.
     */
    private int computeNextIndex()
    {
        int index = -1;

        if (null != playlist && playlist.size() > 0)
        {
            index = currentIndex;
            // A mode value outside 0 to 2 matches no case and keeps currentIndex.
            switch (CoreData.getInstance().uiConfig.musicLoopMode)
            {
                case 0: //顺序播放
                    // Wraps around: index 4 of 5 tracks gives 0, and -1 also gives 0, so
                    // sequential play starts at the first track.
                    index = (currentIndex + 1) % playlist.size();
                    break;
                case 1: //单曲循环
                    // With currentIndex at -1 this stays -1, and nothing plays.
                    index = currentIndex;
                    break;
                case 2: //随机播放
                    // Scales Math.random to a non-negative int, then reduces it modulo the size to
                    // give a value from 0 to size-1.
                    index = ((int) (2147483647D * Math.random())) % playlist.size();
                    break;
            }
        }

        return index;
    }

    /**
     * Synchronous: reset and prepare complete before this returns. Starting playback is left to
     * the prepared listener registered in onCreate. Any failure is reported and not rethrown.
     */
    private void preparePlayer()
    {
        player.reset();
        try
        {
            Log.d(TAG, "new buffer music info(" + currentIndex + ")：  "
                       + ((MusicInfo) playlist.get(currentIndex)));
            player.setDataSource(((MusicInfo) playlist.get(currentIndex)).path);
            player.prepare();
        }
        catch (Throwable t)
        {
            CoreData.pushErrorReport(t);
        }
    }

    /**
     * Returns null for any index outside the playlist, including -1.
     */
    public MusicInfo getMusicAt(int index)
    {
        MusicInfo musicInfo = null;

        if (index >= 0 && index < playlist.size())
            musicInfo = (MusicInfo) playlist.get(index);
        return musicInfo;
    }

    /**
     * Rebuilds the staging list on the calling thread from the system media store, the remembered
     * folders and, once per process, the whole external storage, then refreshes the playlist.
     */
    public void scanMediaStore()
    {
        if (searching.compareAndSet(false, true))
        {
            try
            {
                // Partly collected tracks from an earlier run are discarded before refilling.
                scannedTracks.clear();
                //获取所有歌曲
                String[] columns = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DISPLAY_NAME,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.ALBUM
                };
                Cursor externalCursor = null;
                Cursor cursor = null;

                try
                {
                    // Both stores are queried with the same columns, and only rows flagged as
                    // music are returned.
                    externalCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, "is_music != 0", null, null);
                    cursor = getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, columns, "is_music != 0", null, null);

                    // One loop walks both cursors. When the external cursor is exhausted, c
                    // switches to the internal one, and exhausting that ends the loop.
                    Cursor c = externalCursor;
                    while (true)
                    {
                        if (!c.moveToNext())
                        {
                            //外部存储读完后继续读取内部存储
                            if (c == externalCursor)
                            {
                                c = cursor;
                                continue;
                            }
                            break;
                        }

                        try
                        {
                            //跳过时长不超过10秒的音频
                            if (Long.parseLong(c.getString(5)) <= 10000L)
                                continue;
                        }
                        catch (Throwable t)
                        {
                            CoreData.pushErrorReport(t);
                            continue;
                        }

                        MusicInfo info = new MusicInfo();
                        // The indexes follow the columns array: 4 is DATA (the file path), 2 is
                        // TITLE, 1 is ARTIST and 6 is ALBUM.
                        info.path = c.getString(4);
                        info.title = c.getString(2);
                        info.artist = c.getString(1);
                        info.album = c.getString(6);
                        scannedTracks.add(info);
                    }
                }
                finally
                {
                    // The cursors are closed even if reading throws.
                    if (null != externalCursor)
                        externalCursor.close();
                    if (null != cursor)
                        cursor.close();
                }
                Log.i(TAG, "Find music " + scannedTracks.size() + " from system content provider!");
                boolean hasMusicsInSavedDirs = false;

                //search from saved dirs
                for (Iterator c = CoreData.getInstance().uiConfig.userScanDir.iterator(); c.hasNext(); )
                {
                    String dirPath = (String) c.next();
                    int count = collectMusicFromDir(new File(dirPath), audioExtensions, false);
                    if (count > 0)
                        hasMusicsInSavedDirs = true;
                    Log.i(TAG, "Searching music(" + count + ") in user defined dir: " + dirPath);
                }

                //search from external root dir if there no music exist in saved dir
                if (!hasMusicsInSavedDirs && !externalScanned)
                {
                    externalScanned = true;
                    String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    int count = collectMusicFromDir(new File(rootPath), audioExtensions, true);
                    Log.i(TAG, "Searching music(" + count + ") in user defined dir: " + rootPath);
                }
                // Runs even when nothing was found, so the playlist is still re-sorted and
                // listeners are still notified.
                refreshPlaylist();
            }
            finally
            {
                // Cleared in finally, so a scan that throws does not block later ones.
                searching.set(false);
            }
        }
        else
            Log.i(TAG, "Find system data provider music passed, service is already searching!");
    }

    public void setPlayListener(PlayListener playListener)
    {
        Log.i(TAG, "Change music play listener: " + listener + " -> " + playListener);
        if (null != playListener)
            listener = playListener;
        else
            listener = new FallbackPlayListener(this);
    }

    /**
     * Runs the in-app recursive scan first, then starts the system scanner for the same path; its
     * connection callback walks the folder.
     */
    public void scanDirectory(String path)
    {
        scanDirectoryWithExtensions(path, audioExtensions);
        // Also hands the folder to the system scanner, which rescans the media store when done.
        scanClient.scanPath = path;
        scanConnection.connect();
    }

    public void scanDirectoryWithExtensions(String path,
                                            String[] extensions)
    {
        if (searching.compareAndSet(false, true))
        {
            try
            {
                // Always recursive. Folders with direct hits are remembered for later media-store
                // scans.
                collectMusicFromDir(new File(path), extensions, true);
                Log.i(TAG, "Find music " + scannedTracks.size() + " from dir: " + path);
                refreshPlaylist();
            }
            finally
            {
                searching.set(false);
            }
        }
        else
            Log.i(TAG, "Find music from dir passed, service is already searching: " + path);
    }

    /**
     * Does nothing without a player or when playback is already in the requested state. Resuming
     * needs a position above 0 and a selected track. Otherwise playNext picks a track, for example
     * index 0 in sequential mode when nothing was selected.
     */
    public void setPlaying(boolean playing)
    {
        if (null != player && isPlaying() != playing)
            if (!playing)
            {
                player.pause();
                if (null != visualizer)
                    visualizer.setEnabled(false);
                listener.onPause();
            }
            else
            {
                if (player.getCurrentPosition() > 0 && getCurrentIndex() >= 0)
                {
                    player.start();
                    if (null != visualizer)
                        visualizer.setEnabled(true);
                    listener.onResume();
                }
                else
                    playNext();
            }
    }

    public int getPlaylistSize()
    {
        return playlist.size();
    }

    public void setPlayMode(int mode)
    {
        // Only modes 0, 1 and 2 (sequential, single repeat and random) are accepted. Other values
        // are ignored, and the listener is not notified.
        if (mode >= 0 && mode < 3)
        {
            int oldMode = CoreData.getInstance().uiConfig.musicLoopMode;
            CoreData.getInstance().uiConfig.musicLoopMode = mode;
            listener.onPlayModeChanged(oldMode, mode);
        }
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void seekTo(int progress)
    {
        if (null != player)
            player.seekTo(progress);
    }

    public int getPlayMode()
    {
        return CoreData.getInstance().uiConfig.musicLoopMode;
    }

    /**
     * An invalid index, such as -1 from computeNextIndex, leaves the current track and the player
     * untouched.
     */
    public void playAt(int index)
    {
        if (null != playlist && index >= 0 && index < playlist.size())
        {
            currentIndex = index;
            // Stops current playback before preparePlayer resets the player for the new source.
            player.stop();
            preparePlayer();
        }
    }

    public int getPosition()
    {
        int position = 0;
        if (null != player)
            position = player.getCurrentPosition();
        return position;
    }

    public int getDuration()
    {
        int duration = 0;
        if (null != player)
            duration = player.getDuration();
        return duration;
    }

    public int getProgress()
    {
        int progress = 0;
        if (null != player)
            progress = player.getCurrentPosition();
        return progress;
    }

    public boolean isPlaying()
    {
        boolean playing = false;
        if (null != player)
            playing = player.isPlaying();
        return playing;
    }

    public void playNext()
    {
        playAt(computeNextIndex());
    }

    /**
     * Returns the LocalBinder created in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        binder = new LocalBinder();
        player = new MediaPlayer();
        // The partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(new PlaybackCompletionListener(this));
        player.setOnPreparedListener(new PlaybackPreparedListener(this));

        //初始化音频均衡器和频谱获取
        try
        {
            // The equalizer and visualizer attach to the player's audio session, so they are
            // created after the player.
            equalizer = new Equalizer(0, player.getAudioSessionId());
            equalizer.setEnabled(true);
            visualizer = new Visualizer(player.getAudioSessionId());
            // Uses the largest capture size and half the maximum rate; the two true flags request
            // both waveform and FFT captures.
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            visualizer
                    .setDataCaptureListener(captureListener, Visualizer.getMaxCaptureRate() / 2,
                                            true, true);
        }
        catch (Throwable t)
        {
            // A failure here is reported and shown as a toast; playback itself does not depend on
            // these effects.
            CoreData.pushErrorReport(t);
            UiHelper.showToast(R.string.player_service_init_failed, true);
        }

        // The receiver registers itself for noisy-audio broadcasts in its constructor.
        noisyReceiver = new MusicIntentReceiver(this);
    }

    @Override
    public void onDestroy()
    {
        // The receiver is unregistered and the effects are released before the player whose
        // session they use.
        noisyReceiver.unregister();
        if (null != equalizer)
            equalizer.release();
        if (null != visualizer)
            visualizer.release();
        player.release();
        super.onDestroy();
    }

    /**
     * A client of the system media scanner that counts outstanding file scans. When the last scan
     * completes, it rescans the media store so newly indexed files join the playlist.
     */
    private class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient
    {
        public String scanPath = "";
        public String mimeType = "";
        private AtomicInteger pendingScans = new AtomicInteger(0);

        private void scanRecursively(File file)
        {
            if (file.isDirectory())
            {
                // Walks every file under scanPath and counts each one before handing it to the
                // scanner.
                File grandSon[] = file.listFiles();
                if (null != grandSon)
                    for (int j = 0; j < grandSon.length; ++j)
                        scanRecursively(grandSon[j]);
            }
            else
            {
                Log.d(TAG, "Checking file: " + file + ", " + pendingScans.get());
                pendingScans.incrementAndGet();
                scanConnection.scanFile(file.getAbsolutePath(), mimeType);
            }
        }

        @Override
        public void onMediaScannerConnected()
        {
            Log.i(TAG, "Media scanner connected and ready for scan("
                       + mimeType + ") in path: " + scanPath);
            // One extra count is held during the walk, so early completions cannot reach zero.
            pendingScans.set(1);
            scanRecursively(new File(scanPath));
            // Cleared after the walk; scanDirectory sets scanPath again before each connect.
            scanPath = "";
            mimeType = "";
            // Drops the extra count. If every file scan has already completed, the scan finishes
            // here.
            if (pendingScans.decrementAndGet() == 0)
                finishScan();
        }

        /**
         * Runs scanMediaStore inside the scanner callback, and it is skipped if another scan is in
         * progress.
         */
        private void finishScan()
        {
            Log.i(TAG, "All file scan succ");
            scanMediaStore();
            // Disconnecting here lets the next scanDirectory connect afresh.
            MusicPlayService.this.scanConnection.disconnect();
        }

        @Override
        public void onScanCompleted(String path,
                                    Uri uri)
        {
            // scanMediaStore discards partly collected tracks before it refills them.
            Log.i(TAG, "scanded file: " + path + "(" + uri + "), " + pendingScans.get());
            if (pendingScans.decrementAndGet() == 0)
                finishScan();
        }
    }
}
