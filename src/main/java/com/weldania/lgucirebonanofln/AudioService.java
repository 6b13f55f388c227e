/*
 * A started and bound service that builds one MediaPlayer per track. onStartCommand turns PLAY,
 * PAUSE, STOP, PREV and NEXT into calls that end in playTrack, which releases the old player,
 * builds a new one, chooses a source and prepares it asynchronously. The completion and error
 * listeners then move on to the next track or retry. A PLAY that names a playlist not yet loaded
 * stores the wanted index, fires the load intent, and waits for handOver to deliver the playlist
 * on the main thread. Every state change is mirrored into the playlist and sent as a local
 * broadcast under BROADCAST_PREFIX.
 */
package com.weldania.lgucirebonanofln;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist with the platform's MediaPlayer, moving from track to track by the
 * playlist's rules, and reports its state through local broadcasts.
 */
public class AudioService extends Service
{
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.weldania.lgucirebonanofln.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.weldania.lgucirebonanofln.audio.action.PAUSE";
    static final String ACTION_STOP = "com.weldania.lgucirebonanofln.audio.action.STOP";
    static final String ACTION_PREV = "com.weldania.lgucirebonanofln.audio.action.PREV";
    static final String ACTION_NEXT = "com.weldania.lgucirebonanofln.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.weldania.lgucirebonanofln.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.weldania.lgucirebonanofln.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.weldania.lgucirebonanofln.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.weldania.lgucirebonanofln.extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_PREFIX = "com.weldania.lgucirebonanofln.broadcast.";
    /** The cache file whose map AudioCacheService registers for the player screen. */
    static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /** How often a failed track is tried again before the error is reported. */
    static final int MAX_RETRIES = 2;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points here. The static
     * handOver therefore reaches the running service or none at all.
     */
    private static volatile AudioService instance;
    /**
     * Bound to the main looper, so handOver may be called from any thread while onPlaylistArrived
     * runs on the main thread, where onStartCommand also runs.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Tries of the current track that have failed; callers reset it when they hand over a track. */
    int retryCount;
    private boolean shuffling;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * Guards getPosition, getDuration and seekTo until the player has finished preparing. It is
     * reset on every release.
     */
    private boolean prepared;
    /**
     * True only when the track's URL itself was handed to the player.
     */
    private boolean streaming;
    private String pendingPlaylistId;
    /**
     * Together with pendingPlaylistId, this names a PLAY request waiting for its playlist; -1 with
     * a null id means none is waiting.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    String getPlayAction() { return ACTION_PLAY; }

    String getPauseAction() { return ACTION_PAUSE; }

    String getStopAction() { return ACTION_STOP; }

    String getPrevAction() { return ACTION_PREV; }

    String getNextAction() { return ACTION_NEXT; }

    /** Hands a loaded playlist to the running service, if any. Safe from any thread. */
    static void notifyPlaylistLoaded(Playlist loaded)
    {
        handOver(loaded);
    }

    /** Hands an expanded playlist to the running service, if any. Safe from any thread. */
    static void notifyPlaylistExpanded(Playlist expanded)
    {
        handOver(expanded);
    }

    private static void handOver(final Playlist arrived)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service != null && arrived != null)
                    service.onPlaylistArrived(arrived);
            }
        });
    }

    /** Plays the track that a PLAY request waits for once the playlist that it names arrives. */
    private void onPlaylistArrived(Playlist arrived)
    {
        // Only the awaited playlist, with a valid index, starts playback; any other arrival is
        // ignored and the request stays pending. The request is cleared before playing, so a
        // second arrival of the same playlist does not restart the track.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(arrived.id) && arrived.isValidIndex(pendingTrackIndex))
        {
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            setPlaylist(arrived);
            playTrack(index);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // A newer instance may already have replaced this one, so only this instance's own
        // reference is cleared.
        if (instance == this)
            instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
        {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Example: with playlist "a" loaded, a PLAY naming "b" waits for "b", while one naming
            // "a" or no playlist plays from "a" at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
                requestPlaylist(playlistId, index, (PendingIntent)intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            else
                play(index);
        }
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_PREV.equals(action))
        {
            // Only when previous() reports a move is the new current index played. NEXT does the
            // same with a MANUAL advance.
            if (playlist != null && playlist.previous())
                playTrack(playlist.getCurrentIndex());
        }
        else if (ACTION_NEXT.equals(action))
        {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                playTrack(playlist.getCurrentIndex());
        }
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent)
    {
        // Stored even without a load intent, so a later arrival of that playlist still starts the
        // track.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (loadIntent != null)
        {
            try
            {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                // The load can no longer happen, so the request is dropped and a later arrival of
                // that playlist will not start playback unasked.
                pendingPlaylistId = null;
                pendingTrackIndex = -1;
            }
        }
    }

    /**
     * Plays the track at index; a paused track asked for again, or no index, resumes. Without an
     * index the current track starts, or the first of the play order (a new shuffle order while
     * shuffling).
     */
    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0)
            return;
        // Resumes the existing player in place. Example: paused on track 3, a PLAY for 3 or
        // without an index resumes, while a PLAY for 4 starts track 4 afresh.
        if (state == PlaybackState.Paused && (index < 0 || index == playlist.getCurrentIndex()))
        {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (index < 0)
        {
            index = playlist.getCurrentIndex();
            if (index < 0)
            {
                // A new shuffle order is drawn only when no track is current. The MANUAL advance
                // then makes the first track of the order current.
                if (shuffling)
                    playlist.shuffle();
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                index = playlist.getCurrentIndex();
            }
        }
        playTrack(index);
    }

    private void playTrack(int index)
    {
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // The old player is released first, so only one player exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        // Compared by identity, so replaying the same item (a retry) sends no TRACK_CHANGED.
        // NOW_PLAYING_TEXT_CHANGED is sent every time.
        boolean trackChanged = currentItem != item;
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // prepared becomes true only here, so until now position and duration read -1.
                prepared = true;
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                onTrackEnded();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                onTrackFailed("Unable to play " + currentItem.url + " (" + what + ")");
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try
        {
            setSource(item);
            setState(PlaybackState.Preparing);
            if (trackChanged)
                broadcastEvent("TRACK_CHANGED", null, null);
            broadcastEvent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getTrackTitle());
            // Returns at once; playing starts in onPrepared.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A failure to set the source or start preparing takes the same retry path as a
            // playback error.
            onTrackFailed("Unable to play " + item.url + ": " + e.getMessage());
        }
    }

    /** The file of the track's cached copy in the player screen's cache, or null without one. */
    static File cachedCopy(AudioItem item)
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        File file = cache != null && cache.isCached(item.url) ? new File(cache.getPath(item.url)) : null;
        // The cached file must still exist on disk. Otherwise the track falls back to the asset or
        // the network.
        return file != null && file.exists() ? file : null;
    }

    /** The path of an asset track among the app's assets: in the audio folder, when there is one. */
    static String assetPath(AudioItem item, String audioFolder)
    {
        // Example: folder "audio" and url "intro.mp3" give "audio/intro.mp3". A null or empty
        // folder leaves the url as it is.
        return audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + item.url : item.url;
    }

    /** A cached copy first; an asset from the playlist's audio folder; else the URL itself. */
    private void setSource(AudioItem item) throws IOException
    {
        streaming = false;
        File cached = cachedCopy(item);
        if (cached != null)
            player.setDataSource(cached.getPath());
        else if (item.isAsset())
        {
            try (AssetFileDescriptor fd = getAssets().openFd(assetPath(item, playlist.audioFolder)))
            {
                // The descriptor is closed by the try block once setDataSource returns, which
                // MediaPlayer permits.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        }
        else
        {
            player.setDataSource(item.url);
            streaming = true;
        }
    }

    private void onTrackEnded()
    {
        // A finished track resets the retries. The TRACK_ENDED advance lets the playlist apply its
        // repeat rules, and playback stops when it reports no next track.
        retryCount = 0;
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    private void onTrackFailed(String message)
    {
        // With MAX_RETRIES 2, the first and second failures each replay the track, and the third
        // stops and broadcasts ERROR, so a track is tried three times in all.
        if (retryCount < MAX_RETRIES && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
        {
            retryCount++;
            playTrack(playlist.getCurrentIndex());
            return;
        }
        retryCount = 0;
        stop();
        broadcastEvent("ERROR", "ERROR_MESSAGE", message);
    }

    private void pause()
    {
        if (state == PlaybackState.Playing && player != null)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        // The player is always released, but an already stopped state is not broadcast again.
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        // The state is mirrored into the playlist, so anything holding the playlist sees the
        // player's state.
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra("com.weldania.lgucirebonanofln.extra.STATE", newState.name());
        // This service always reports player type 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcast(String name)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** A local broadcast of the event, with one string extra when extra is not null. */
    private void broadcastEvent(String name, String extra, String value)
    {
        Intent intent = broadcast(name);
        if (extra != null)
            intent.putExtra("com.weldania.lgucirebonanofln.extra." + extra, value);
        broadcastManager.sendBroadcast(intent);
    }

    PlaybackState getState()
    {
        return state;
    }

    Playlist getPlaylist()
    {
        return playlist;
    }

    /** While a track is current, it becomes the handed playlist's current one if that playlist holds it. */
    void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
        // Example: the current track is URL X and the new playlist's current item is not X; if X
        // sits at index 5, index 5 becomes current. Without a track, or without a match, the
        // playlist is left as it is.
        if (newPlaylist != null && hasTrack() && !AudioItem.isSameItem(newPlaylist.getCurrentItem(), currentItem))
            for (int i = 0; i < newPlaylist.size(); i++)
                if (AudioItem.isSameItem(newPlaylist.getItem(i), currentItem))
                {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
    }

    /** While set, a PLAY request without a track starts from a new shuffle order. */
    void setShuffling(boolean shuffling)
    {
        this.shuffling = shuffling;
    }

    /** Position in milliseconds, or -1 while no track is prepared. */
    int getPosition()
    {
        return prepared && player != null ? player.getCurrentPosition() : -1;
    }

    /** Duration in milliseconds, or -1 while unknown. */
    int getDuration()
    {
        return prepared && player != null ? player.getDuration() : -1;
    }

    void seekTo(int position)
    {
        if (prepared && player != null)
        {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra("com.weldania.lgucirebonanofln.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    /** Playing over the network rather than from the cache or the app's assets. */
    boolean isStreaming()
    {
        // streaming stays set after a stop until the next source is chosen, hence the state check.
        return streaming && state != PlaybackState.Stopped;
    }

    /** Ready for a new track: not holding a paused one. */
    boolean isActive()
    {
        // Both Stopped and Playing count as active.
        return state != PlaybackState.Paused;
    }

    boolean hasTrack()
    {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /** The current track's title, its URL when it has none, or "" without a track. */
    String getTrackTitle()
    {
        if (currentItem == null)
            return "";
        // An untitled track, such as a stream without a name, shows its URL instead.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    AudioItem getCurrentItem()
    {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
