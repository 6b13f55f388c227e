/*
 * Runs playlist loading, expanding and saving as queued work on an IntentService worker thread,
 * one intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in the instance field and in private shared preferences, so the static
 * status checks can read progress from any component. The playlist that expand and save act on
 * comes from a static field shared by every instance, not from the intent, so a load or a
 * setCurrentPlaylist call must come first. A cancel request is caught in onStartCommand on the
 * main thread and marks the active loader or expander, and onHandleIntent checks those marks once
 * the long work returns.
 */
package com.weldania.lgucirebonanofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio330358_PlaylistManager
        extends IntentService
{
    /**
     * Name of the shared preferences file that holds the persisted status; getPrefix appends a dot
     * to it.
     */
    static final String PLAYLIST_PACKAGE_NAME = "com.weldania.lgucirebonanofln.Audio330358.PlaylistManager";
    /**
     * Holds the last value set by updateStatus on this instance; its name travels as EXTRA_STATUS
     * in error and not-loaded broadcasts, and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never reset, so once set every later load or expand handled
     * by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so onStartCommand and onDestroy can reach a
     * load that is still running; savePlaylist replaces it with a saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Keeps the latest expander after it finishes, so a later load also counts that expander's
     * cancel when deciding whether to report a cancel.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by all instances and static callers; a successful load or expand
     * broadcast sets it, and it is the input for expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Commands use the "action." names below and outgoing results use the "broadcast." names, all
     * under this prefix.
     */
    private static final String ACTION_PREFIX = "com.weldania.lgucirebonanofln.Audio330358" + ".PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Key under which storeStatus writes the status enum name into the preferences file.
     */
    static final String KEY_STATUS = "STATUS";
    static final String EXTRA_FILENAME = "com.weldania.lgucirebonanofln.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.weldania.lgucirebonanofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.weldania.lgucirebonanofln.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.weldania.lgucirebonanofln.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldania.lgucirebonanofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldania.lgucirebonanofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldania.lgucirebonanofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.weldania.lgucirebonanofln.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.weldania.lgucirebonanofln.PlaylistManager.extra.STATUS";
    /**
     * Builds an explicit LOAD intent aimed at this service class, carrying the file name.
     */
    static Intent createLoadIntent(Context context, String toLoadFilename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio330358_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, toLoadFilename);
        // A max age of 0 accepts a playlist of any age. Without this extra, onHandleIntent falls
        // back to a day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    public Audio330358_PlaylistManager()
    {
        super("Audio330358_PlaylistManager");
    }
    /**
     * Reads the persisted status, so it works without a running instance and reflects whatever any
     * instance last wrote; it returns UNKNOWN when the key was never written. The value
     * round-trips because storeStatus writes name() and this reads it back with valueOf.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PACKAGE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    static boolean isExpanding(ContextWrapper context)
    {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * True while the persisted status is LOADING or EXPANDING, whether or not a service instance
     * is alive.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate()
    {
        // The broadcast manager is created here because IntentService calls onHandleIntent only
        // after onCreate has run.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
        // the loader or expander while earlier work is still inside onHandleIntent. The loader is
        // cancelled by writing its state directly, the expander through cancel().
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service drops any intents still queued behind the current one.
                stopSelf();
            }
        }
        // Queues the intent for the worker thread and returns the IntentService restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy()
    {
        // The loader cancel is skipped while the status is SAVING, when the field holds the saving
        // loader. Only a pending or running loader or expander is touched.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING
                        || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                        || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents run one at a time on the single worker thread, so within this service a load, an
        // expand and a save never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before any work starts, so other components calling
                // isLoadingOrExpanding see it at once.
                updateStatus(PlaylistStatus.LOADING);
                final String toLoadFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the age limit is one day (DateUtils.DAY_IN_MILLIS).
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (toLoadFilename == null || "".equals(toLoadFilename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    // An empty name is passed on and added to the broadcast, while a null name is
                    // left out of it.
                    broadcastError(toLoadFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(toLoadFilename, maxAgeMillisecs);
                    // The cancel checks come first, so a playlist that finished loading just as a
                    // cancel arrived is discarded and reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(toLoadFilename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, toLoadFilename);
                    } else {
                        // Reached without a cancel, when the status is STALE, NOT_FOUND or
                        // ERROR_LOADING; EXTRA_STATUS lets receivers tell a stale file from a
                        // missing one.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, toLoadFilename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps every later step on the same playlist even if the static
                // field is replaced meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String containerPlaylistId = playlistToExpand.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String toSaveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name is rejected here; a null name passes, and savePlaylist
                    // then reports ERROR_SAVING after the expanded broadcast.
                    boolean savePlaylistAfter = !"".equals(toSaveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander takes the container's id and title, and the lines
                            // below copy its other metadata, so the expanded playlist keeps the
                            // container's identity.
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = playlistToExpand.description;
                                this.expander.author = playlistToExpand.author;
                                this.expander.subtitle = playlistToExpand.subtitle;
                                this.expander.artwork = playlistToExpand.artwork;
                                expandedPlaylist = expander.addTracks(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // The expander cancel is checked before the result, so a cancel during
                    // addTracks or build is reported as CANCELLED_EXPANDING even if build returned
                    // a playlist.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, containerPlaylistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the container playlist; the broadcast that
                        // follows replaces currentPlaylist with the expanded one.
                        AudioService.notifyPlaylistExpanded(playlistToExpand);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (savePlaylistAfter) {
                            // The save runs right away on the same thread, moving the status from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, toSaveFilename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, containerPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With SAVING set here, onDestroy leaves the saving loader alone.
                updateStatus(PlaylistStatus.SAVING);
                // Whatever the static field holds is saved; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                String toSaveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, toSaveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    /**
     * Returns a playlist only when the load succeeded and the playlist is young enough; otherwise
     * it returns null with the status set. On a cancel the status stays LOADING for the caller to
     * replace. With a one-day limit of 86,400,000 ms, a timestamp 90,000,000 ms before now gives
     * STALE, and so does a timestamp in the future, since its age is negative.
     */
    private Playlist loadPlaylist(String toLoadFilename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        // The loader is stored before load runs, so a cancel can reach it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, toLoadFilename);
                if (loader.isCancelled() ||
                        loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                    // nothing usable was loaded; a cancel is reported by the caller
                    if (!loader.isCancelled()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long playlistAge = now - loader.timestamp;
                    // a non-positive max age accepts playlists of any age
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fileNotFound) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    private void savePlaylist(Playlist playlistToSave, String toSaveFilename)
    {
        // Success is only set when save returns without an IOException; a null playlist or a null
        // or empty name goes straight to ERROR_SAVING without writing anything.
        boolean success = false;
        if (playlistToSave != null &&
                (toSaveFilename != null && !"".equals(toSaveFilename))) {
            updateStatus(PlaylistStatus.SAVING);
            // The field now holds the saving loader, which onDestroy leaves alone while the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, toSaveFilename);
                    success = true;
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        if (success) {
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(toSaveFilename);
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(toSaveFilename, null);
        }
    }
    private void updateStatus(PlaylistStatus newStatus)
    {
        // The field is set before it is stored, so the broadcast that follows, which reads status,
        // agrees with the persisted value.
        status = newStatus;
        storeStatus(KEY_STATUS, status);
    }
    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist gets the
        // new playlist.
        currentPlaylist = loadedPlaylist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the container as the static current playlist before
        // receivers are told.
        currentPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastPlaylistSaved(String toSaveFilename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, toSaveFilename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    public static String getPrefix()
    {
        // Adds a trailing dot to the preferences file name.
        return PLAYLIST_PACKAGE_NAME + ".";
    }
    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences =
                getSharedPreferences(PLAYLIST_PACKAGE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStoredStatus in other components sees the
                // value before the broadcast that follows.
                editor.commit();
            }
        }
    }
}
