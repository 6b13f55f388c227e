/*
 * Keeps a map of cached audio items keyed by URL, starts separate services that download files and
 * save or load that map, and tracks their replies through local broadcasts, re-announcing each
 * event under its own AudioCache actions. A download request goes through download(), which starts
 * FileDownloader with a temp path, records the URL as pending and shows a foreground notification.
 * FileDownloaderReceiver then updates item status, and when the download count drops to zero it
 * saves the map if it changed and leaves the foreground. cacheMap, currentFilename and the saving,
 * loading and pending-load names are shared by every receiver. A static registry lets other
 * classes look maps up by file name. onCreate must run before anything broadcasts, since it sets
 * up the broadcast manager.
 */
package com.weldania.lgucirebonanofln;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads audio files into a cache map, saves and loads that map, and reports changes
 * through local broadcasts.
 *
 * <p>While audio files are being downloaded, the service runs in the foreground and displays a
 * progress notification.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // A set-map that contains references to all registered AudioCacheMap structures
    private static Map<String,AudioCacheMap> cacheMapsByName;
    /**
     * Passed to every AudioCacheMap this service creates, and returned by getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_MAX_ITEMS=1024;

    /**
     * Keys whose downloads this service is tracking. The set is created lazily by
     * addPendingDownload and set back to null whenever its last key is removed, so null simply
     * means nothing is pending; isPendingDownload treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts foreground notifications shown for downloads, one per request started by download().
     * Every finishing branch in the receivers decrements it and clamps it at zero; reaching zero
     * triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Name of the cache file that the current cacheMap belongs to. It stays empty until
     * switchToFile sets it. download() sends it with each request, and replies carrying the same
     * name count as belonging to the active file.
     */
    String currentFilename="";
    /**
     * Each name blocks a second saver or loader for the same file while the first is running. Each
     * is reset to "" when a matching reply arrives, and also in onCreate and onDestroy.
     */
    private String savingFilename,loadingFilename;  // if non empty, filenames we are currently saving or loading
    /**
     * Read by AudioCacheSaverReceiver once a save ends, whatever the outcome, so a load can wait
     * for a save to finish. loadCache and the loader receiver clear it once that name has been
     * requested or loaded.
     */
    private String pendingLoadFilename="";     // if non empty, a filename to load once the current save has finished
    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so later progress updates only change the
     * text and the progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Millisecond timestamps. The map counts as unsaved while lastChangeTime is greater than
     * lastSaveTime, e.g. a change at 1000 after a save at 900. lastSaveTime is taken when the
     * SAVED reply arrives, not when the save starts.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional outside listener. Each status change is forwarded to it after the STATUS_CHANGE
     * broadcast, but only when it is non-null.
     */
    private CacheStatusListener statusListener;

    // Show a notification at foreground. The notification is automatically removed if no files are being downloaded.
    private void showForegroundNotification(Notification notification) {
        // Each call counts one more active download; startForeground with the same id replaces the
        // notification that is already shown rather than adding a second one.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Lets other classes in the package build maps of the same size as the ones this service uses.
     */
    static int getDefaultCacheSize() { return DEFAULT_CACHE_MAX_ITEMS; }

    /** Register a cache map for future lookup. Passing a null map removes the entry for the filename. */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // A null or empty name is ignored entirely, so it neither adds nor removes anything.
        if (filename != null && filename.length() > 0) {
            // The registry is static, so every instance of the service shares it and it outlives
            // any one instance. ConcurrentHashMap rejects null keys and values, which is why both
            // the name and the map are checked before put.
            if (cacheMapsByName == null) {
                cacheMapsByName = new ConcurrentHashMap<>();
            }
            if (cacheMapsByName != null) {
                if (map != null) {
                    cacheMapsByName.put(filename, map);
                    return;
                }
                cacheMapsByName.remove(filename);
            }
        }
    }

    /**
     * Reads the "notfound_<filename>" flag from the private "AudioCacheService" preferences and
     * returns false when the flag is absent or the name is empty. filename must not be null,
     * because its length is read first.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result=false;
        if (filename.length() > 0 ) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                result = pref.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Sets the flag that isNotFound reads. apply() writes it in the background. This class only
     * ever sets the flag to true; it has no step that clears it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0 ) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /** Get a cache map previously registered and identified by filename. */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for a null or empty name, or before any map has been registered.
        return (filename !=null && filename.length()>0 && cacheMapsByName!=null ? cacheMapsByName.get(filename) : null);
    }

    /**
     * AudioCacheMap calls this after trying to delete an item's file. Success is announced as
     * DELETED; failure is announced as ERROR with a localized message that contains the path.
     */
    private AudioCacheMap.FileDeleteListener mapListener=new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url,path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /** The main file->status status map. */
    AudioCacheMap cacheMap=new AudioCacheMap(DEFAULT_CACHE_MAX_ITEMS, mapListener);

    /**
     * Attached to each map the service adopts. Any status change bumps lastChangeTime, so
     * hasChangedSinceSave turns true, then it broadcasts STATUS_CHANGE and forwards the change to
     * statusListener.
     */
    private CacheStatusListener statusChangeListener=new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheStatus status) {
            lastChangeTime=System.currentTimeMillis();
            broadcastStatusChange(url, status);
            if (statusListener!=null) {
                statusListener.onStatusChanged(url,status);
            }
        }

    };

    private boolean hasChangedSinceSave() {
        // The comparison is strict, so a change stamped in the same millisecond as the save counts
        // as already saved.
        return (lastChangeTime>lastSaveTime);
    }

    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            // Saves under currentFilename; startSaver ignores an empty name, so nothing is saved
            // before switchToFile has run.
            startSaver(currentFilename,cacheMap);
        }
    }

    /**
     * Handles the three outcomes of an AudioCacheSaver run. Replies for a name other than
     * savingFilename are ignored. Every outcome clears savingFilename and then starts any load
     * that was waiting for the save. Only SAVED updates lastSaveTime, so after a cancel or an
     * error the map still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.weldania.lgucirebonanofln.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename="";
                    // Runs after savingFilename is cleared. loadCache clears pendingLoadFilename
                    // itself when it sends the request; the explicit reset covers the case where
                    // loadCache skipped it because that name was already loading.
                    if (pendingLoadFilename != null && pendingLoadFilename.length()>0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename="";
                    }
                }
            } else if ("com.weldania.lgucirebonanofln.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename="";
                    if (pendingLoadFilename != null && pendingLoadFilename.length()>0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename="";
                    }
                }
            } else if ("com.weldania.lgucirebonanofln.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.FILENAME");
                if (filename!=null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename="";
                    if (pendingLoadFilename != null && pendingLoadFilename.length()>0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename="";
                    }
                }
            }
        }
    };

    /**
     * Handles AudioCacheLoader replies in two modes, chosen by the MERGE_AND_DELETE extra: a plain
     * load makes the file the current one, while a merge folds the file's map into the current one
     * and then removes the file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.weldania.lgucirebonanofln.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.FILENAME");
                if (filename!=null && filename.length()>0) {
                    // Merge mode: the map registered under the loaded name absorbs the current map
                    // and becomes the current map under currentFilename. The source file is then
                    // deleted and marked not found, and its registry entry is dropped.
                    if (intent.getBooleanExtra("com.weldania.lgucirebonanofln.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map with the current one, then delete the loaded file.
                        AudioCacheMap loadCache = null;
                        // A merge of the current file into itself leaves loadCache null, so
                        // nothing changes and no LOADED broadcast is sent; the same happens when
                        // no map is registered under that name.
                        if (!filename.equals(currentFilename)) {
                            loadCache=getCacheMap(filename);
                        }
                        if (loadCache!=null) {
                            // Rewires the listeners so that deletions and status changes in the
                            // adopted map reach this service.
                            loadCache.fileDeleteListener= mapListener;
                            loadCache.statusListener=statusChangeListener;
                            if (loadCache!=cacheMap) {
                                if (cacheMap != null) {
                                    // mergeFrom is called on the loaded map with the current map
                                    // as its source; which entry wins on a duplicate key is
                                    // decided inside AudioCacheMap.
                                    loadCache.mergeFrom(cacheMap);
                                }
                            }
                            cacheMap=loadCache;
                            // Registered under the current name, not the loaded one. For example,
                            // with current file "a" and loaded file "b", the map that was
                            // registered as "b" is now registered as "a", and the "b" entry is
                            // removed below.
                            registerCacheMap(currentFilename, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete runs as a FileDeleteTask whose callback
                            // ignores the result.
                            File file=getFileStreamPath(filename);
                            String path=file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask fd = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                    }
                                });
                                fd.execute(path);
                            }
                            // From now on isNotFound returns true for this name.
                            markNotFound(AudioCacheService.this, filename);

                            if (filename!=null && filename.length()>0 && cacheMapsByName!=null) {
                                cacheMapsByName.remove(filename);
                            }
                            // Marks the merged map as changed so that the next saveIfChanged
                            // writes it out.
                            lastChangeTime=System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Plain mode accepts only the reply for the load this service asked for.
                        // loadingFilename is cleared only afterwards, so if switchToFile calls
                        // loadCache for this same name, that call is skipped rather than starting
                        // the load again. Passing true merges the previous current map into the
                        // loaded one.
                        if (filename.equals(loadingFilename)) {
                            switchToFile(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename="";
                            }
                            lastChangeTime=System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.weldania.lgucirebonanofln.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.FILENAME");
                // A cancelled load clears loadingFilename so the same name can be requested again;
                // the current map is left as it is.
                if (filename!=null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename="";
                }
            } else if ("com.weldania.lgucirebonanofln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.FILENAME");
                // In merge mode a missing file only records the not-found flag and sends nothing;
                // otherwise, if this is the requested load, a generic ERROR is broadcast.
                if (intent.getBooleanExtra("com.weldania.lgucirebonanofln.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename!=null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename="";
                }
            } else if ("com.weldania.lgucirebonanofln.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.FILENAME");
                // Errors in merge mode are dropped without any broadcast or state change.
                if (!intent.getBooleanExtra("com.weldania.lgucirebonanofln.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A {@link BroadcastReceiver} that reacts to updates by adding entries to cache and broadcasting their completion.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Receives a <code>Intent</code> broadcast from an {@link AudioCacheUpdater} object that has just added or updated
         * an item to the cache.
         * @param context The <code>Context</code> in which the receiver is running.
         * @param intent The <code>Intent</code> that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // SAVED: first fires the caller's autoplay PendingIntent, if one was sent and autoplay
            // is set; a PendingIntent that has been cancelled is ignored.
            if ("com.weldania.lgucirebonanofln.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.KEY");
                if (key!=null && key.length()>0) {
                    final String path = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.weldania.lgucirebonanofln.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("com.weldania.lgucirebonanofln.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Canceled!
                            }
                        }
                    }

                    // Only keys this service tracks as pending reduce the download count. A
                    // download that went through the DOWNLOADED branch of FileDownloaderReceiver
                    // was already removed from the set there, so its reply takes the else branch
                    // unless the key was added again in between.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();  // If we're done with all downloads, save our cache.
                            stopForeground(true);
                        }
                    } else {
                        // Not a download counted by this service: only report it.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.weldania.lgucirebonanofln.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED does the same bookkeeping as SAVED but sends no broadcast of its own.
                final String key = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.KEY");
                if (key!=null && key.length()>0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();  // If we're done with all downloads, save our cache.
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.weldania.lgucirebonanofln.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // ERROR does the same bookkeeping as CANCELLED, again without broadcasting.
                final String key = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.KEY");
                if (key!=null && key.length()>0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();  // If we're done with all downloads, save our cache.
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A {@link BroadcastReceiver} that handles status updates from a {@link FileDownloader}.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Receives a <code>Intent</code> broadcast from a {@link FileDownloader} object.
         * @param context The <code>Context</code> in which the receiver is running.
         * @param intent The <code>Intent</code> that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A reply belongs to the active file when its cache filename equals currentFilename.
            // Replies for other files are still handled when the URL already has an entry in the
            // current map; for example, a download started under "a" after switching to "b" is
            // handled only if "b" holds that URL.
            final String action = intent.getAction();
            final String activeCacheFilename = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.AUDIO_CACHE_FILENAME");
            boolean isActiveFile = (activeCacheFilename!=null && activeCacheFilename.equals(currentFilename));
            if ("com.weldania.lgucirebonanofln.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url=intent.getStringExtra("com.weldania.lgucirebonanofln.extra.FROM_URI");
                // Marks the item DOWNLOADING and tracks it as pending; adding a key that is
                // already tracked changes nothing, since the set ignores duplicates.
                if (url!=null && url.length()>0 && (isActiveFile || cacheMap.hasEntry(url))) {
                    final String filepath=intent.getStringExtra("com.weldania.lgucirebonanofln.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(url);
                    broadcastDownloading(url, filepath);
                }
            }
            if ("com.weldania.lgucirebonanofln.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url=intent.getStringExtra("com.weldania.lgucirebonanofln.extra.FROM_URI");
                if (url!=null && url.length()>0) {
                    if (isActiveFile||cacheMap.hasEntry(url)) {
                        final String filepath = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.TO_PATH");
                        // The flag is set before the status. Setting the status goes through
                        // statusChangeListener, which bumps lastChangeTime, so the finished
                        // download gets saved once the count reaches zero.
                        cacheMap.setFlag(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.weldania.lgucirebonanofln.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pending = intent.getParcelableExtra("com.weldania.lgucirebonanofln.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Canceled!
                                }
                            }
                        }
                        // Computed before the URL is removed from the set below, because after the
                        // removal isPendingDownload would always return false for it.
                        boolean downloadIsDone=(isActiveFile || isPendingDownload(url));
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads=null;
                            }
                        }
                        broadcastDownloaded(url, filepath);

                        // Only downloads of the active file, or ones this service tracks, reduce
                        // the count.
                        if (downloadIsDone) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();  // If we're done with all downloads, save our cache.
                                stopForeground(true);
                            }
                        }
                    }
                    // Also send intent to AudioCacheUpdater to directly update the item in the cache file it belongs to.
                    if (!isActiveFile) {
                        String path = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.TO_PATH");
                        if (activeCacheFilename!=null && activeCacheFilename.length()>0 && url!=null && url.length()>0 &&  path!=null && path.length()>0) {
                            // Use the intent that was received as a basis for our intent, because it can be used
                            // to forward parameters we need to process in AudioCacheUpdaterReceiver
                            Intent audioIntent = new Intent("com.weldania.lgucirebonanofln.AudioCacheUpdater.action.SET_DOWNLOADED",null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent!=null) { // Should always be true
                                // Copies every extra from the downloader's reply, including the
                                // autoplay ones, and then overrides the cache filename, key and
                                // path.
                                audioIntent.putExtras(intent.getExtras());
                            }
                            audioIntent.putExtra("com.weldania.lgucirebonanofln.extra.AUDIO_CACHE_FILENAME", activeCacheFilename);
                            audioIntent.putExtra("com.weldania.lgucirebonanofln.extra.KEY", url);
                            audioIntent.putExtra("com.weldania.lgucirebonanofln.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, audioIntent);
                        }
                    }
                }
            } else if ("com.weldania.lgucirebonanofln.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url=intent.getStringExtra("com.weldania.lgucirebonanofln.extra.FROM_URI");
                if (url!=null && url.length()>0 && (isActiveFile || cacheMap.hasEntry(url))) {
                    // Both values default to 0 when missing and are cast to int, because
                    // setProgress takes ints.
                    long bytes=intent.getLongExtra("com.weldania.lgucirebonanofln.extra.PROGRESS_BYTES", 0L),total=intent.getLongExtra("com.weldania.lgucirebonanofln.extra.TOTAL_BYTES", 0L);
                    // Update notification with progress.
                    String filename="";
                    final String filepath=intent.getStringExtra("com.weldania.lgucirebonanofln.extra.TO_PATH");
                    if (filepath!=null) {
                        // Shows only the last path segment: the text after the last '/', else
                        // after the last '\\', else the whole path. For example,
                        // "/data/cache/track.mp3" gives "track.mp3".
                        int pos = filepath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = filepath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filename = filepath.substring(pos + 1);
                        } else {
                            filename = filepath;
                        }
                    }
                    // The shared builder keeps this text and progress for the next update; notify
                    // with the same id updates the foreground notification in place.
                    Notification notification=getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)bytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.weldania.lgucirebonanofln.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url=intent.getStringExtra("com.weldania.lgucirebonanofln.extra.FROM_URI");
                if (url!=null && url.length()>0 && (isActiveFile || cacheMap.hasEntry(url))) {
                    // The status is set to CANCELLED before the bookkeeping; the count drops only
                    // for the active file or a tracked URL.
                    cacheMap.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                    if (isActiveFile || isPendingDownload(url)) {
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads=null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();  // If we're done with all downloads, save our cache.
                            stopForeground(true);
                        }
                    }

                }

            } else if ("com.weldania.lgucirebonanofln.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url=intent.getStringExtra("com.weldania.lgucirebonanofln.extra.FROM_URI");
                if (url!=null && url.length()>0 && (isActiveFile || cacheMap.hasEntry(url))) {
                    // A non-empty downloader message is forwarded with the URL; otherwise the
                    // generic ERROR is sent with an empty FILE extra.
                    cacheMap.setStatus(url, CacheItem.CacheStatus.ERROR);
                    final String errorMsg=intent.getStringExtra("com.weldania.lgucirebonanofln.extra.ERROR_MESSAGE");
                    if (errorMsg!=null && errorMsg.length()>0) {
                        broadcastErrorMessage(url, errorMsg);
                    } else {
                        broadcastError();
                    }
                    if (isActiveFile || isPendingDownload(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();  // If we're done with all downloads, save our cache.
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Like every broadcast helper here, it sends through LocalBroadcastManager with
     * CATEGORY_DEFAULT, so only receivers in this process whose filter includes that category get
     * it.
     */
    private void broadcastDownloading(String url, String path) {
        Intent bintent = new Intent();
        bintent.setAction("com.weldania.lgucirebonanofln.AudioCache.broadcast.DOWNLOADING");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.weldania.lgucirebonanofln.extra.FROM_URI",url);
        bintent.putExtra("com.weldania.lgucirebonanofln.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(bintent);
    }

    /**
     * Sent by download() when a cached file already exists on disk, right after the item is set to
     * READY.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent bintent = new Intent();
        bintent.setAction("com.weldania.lgucirebonanofln.AudioCache.broadcast.ALREADY_IN_CACHE");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.weldania.lgucirebonanofln.extra.FROM_URI",url);
        bintent.putExtra("com.weldania.lgucirebonanofln.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(bintent);
    }

    /**
     * Makes filename the current file. An unknown name gets a fresh, empty map that is registered
     * and then loaded through the loader service. A registered map gets this service's listeners
     * again and, if asked, absorbs the current map. In both cases currentFilename and cacheMap
     * switch at once, before any load finishes.
     */
    final void switchToFile(String filename, boolean mergeFromDefault) {
        AudioCacheMap loadCache = getCacheMap(filename);
        if (loadCache==null) {
            loadCache = new AudioCacheMap(DEFAULT_CACHE_MAX_ITEMS, mapListener);
            loadCache.statusListener=statusChangeListener;
            registerCacheMap(filename,loadCache);
            // Request loading of the file...
            loadCache(filename);
        } else {
            loadCache.fileDeleteListener=mapListener;
            loadCache.statusListener=statusChangeListener;
            if (mergeFromDefault && cacheMap!=null && loadCache!=cacheMap) {
                loadCache.mergeFrom(cacheMap);
            }
        }
        currentFilename=filename;
        cacheMap=loadCache;
    }

    /**
     * This and the following setters delegate to the current map and do nothing once onDestroy has
     * set it to null; each status change goes through the map's statusListener.
     */
    public final void setItemStatus(String url, CacheItem.CacheStatus newStatus) {
        if (cacheMap!=null) {
            cacheMap.setStatus(url,newStatus);
        }
    }

    public final void setItemFlag(String url, boolean flag) {
        if (cacheMap!=null) {
            cacheMap.setFlag(url,flag);
        }
    }

    public final void setItemProgress(String url, int progress) {
        if (cacheMap!=null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setItemProgressStatus(String url, int progress, CacheItem.CacheStatus status) {
        if (cacheMap!=null) {
            cacheMap.setProgressStatus(url, progress,status);
        }
    }

    public final boolean hasItem(String url) {
        return cacheMap!=null && cacheMap.hasEntry(url);
    }

    /** Get a {@link CacheItem} object for the given key, checking that the internal {@link AudioCacheMap} exists.
     * @param url The URL of a file to be found.
     * @return The item from the cache map, or an empty {@link CacheItem} if there is no cache map.
     */
    public final CacheItem getCacheItem(String url) {
        // Falls back to CacheItem.empty() instead of null, so callers always get an item back.
        return (cacheMap!=null ? cacheMap.getItem(url) : CacheItem.empty());
    }

    public final boolean isCached(String url) {
        return (cacheMap!=null && cacheMap.isCached(url));
    }

    /**
     * Returns "" when there is no map; otherwise the map decides the value for an unknown URL.
     */
    public final String getCachedPath(String url) {
        String result="";
        if (cacheMap!=null) {
            result=cacheMap.getPath(url);
        }
        return result;
    }

    public final String getCachedFileName(String path) {
        String result="";
        if (cacheMap!=null) {
            result=cacheMap.getFileName(path);
        }
        return result;
    }

    /** The path of a file of that name in the cache folder. */
    public final String getFilePath(String fileName) {
        // When no map exists the directory is "", and File then resolves the name against the
        // platform's default directory.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public final String getCacheDirectory() {
        String result="";
        if (cacheMap!=null) {
            result=cacheMap.getDirectory();
        }
        return result;
    }

    final void loadCache(String filename) {
        // Ignores an empty name and a name that is already loading. loadingFilename is set before
        // startService, so a second call for the same name is dropped until the reply clears it.
        if (filename!=null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.weldania.lgucirebonanofln.extra.FILENAME",filename);

            loadingFilename=filename;
            startService(intent);
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename="";  // We've called loadCache for this item!
            }
        }
    }

    final void saveCache(String filename) {
        // Always saves the current map, under whatever name is given.
        startSaver(filename,cacheMap);
    }

    private void startSaver(String filename, AudioCacheMap saveMap) {
        // The saver intent carries only the name, so the map is first published in the static
        // registry under that name. A second save of the same name is skipped while one is
        // running. A different name replaces savingFilename, after which replies for the earlier
        // save are ignored.
        if (filename!=null && filename.length() > 0 && saveMap!=null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                registerCacheMap(filename,saveMap);

                intent.putExtra("com.weldania.lgucirebonanofln.extra.FILENAME",filename);
                savingFilename=filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns true when the URL is already downloading, already cached with its file on disk, or a
     * new download was started. It returns false when there is no map, the source is empty, or
     * there is no connectivity.
     */
    public final boolean download(String source, boolean force, boolean autoplay, PendingIntent intent) {
        boolean result=false,done=false;
        if (isPendingDownload(source)) { // Ignores force and just tells TRUE if the URL is already being downloaded!
            result = true;
            done = true;
        } else {
            if (cacheMap != null && source != null && source.length() > 0) {
                File file;
                // A cached entry whose file is missing from disk falls through to a fresh
                // download.
                if (!force && cacheMap.isCached(source)) {
                    String path = cacheMap.getPath(source);
                    file = new File(path);
                    if (file.exists()) {
                        // Already cached!
                        cacheMap.setStatus(source, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(source, path);
                        result = true;
                        done = true;
                    }
                }
                if (!done) {
                    // Without connectivity, nothing changes and the method returns false.
                    if (ConnectivityCheck.isAvailable()) {
                        // Shown before the downloader starts; this is the increment that the
                        // receivers later undo.
                        showForegroundNotification(getNotificationBuilder()
                                .setContentText("")
                                .build());
                        cacheMap.setStatus(source, CacheItem.CacheStatus.QUEUED);

                        // Create directory structure if needed.
                        new File(cacheMap.getDirectory()).mkdirs();

                        // Start FileDownloader to run the download in background.
                        Intent dintent = new Intent(this, FileDownloader.class);
                        dintent.putExtra("com.weldania.lgucirebonanofln.extra.FROM_URI", source);
                        // The entry's path is replaced with the temp path before the download
                        // starts, so getCachedPath returns the temp path while the download runs.
                        String tempFile = cacheMap.getTempPath(source);
                        cacheMap.setPath(source, tempFile);
                        dintent.putExtra("com.weldania.lgucirebonanofln.extra.TO_PATH", cacheMap.getPath(source)); // download as a temp file!!
                        dintent.putExtra("com.weldania.lgucirebonanofln.extra.ACCEPT_HEADER", "audio/*");
                        dintent.putExtra("com.weldania.lgucirebonanofln.extra.AUTOPLAY", autoplay);
                        // Sent back in every downloader reply, where FileDownloaderReceiver
                        // compares it with currentFilename to decide whether the reply belongs to
                        // the active file.
                        dintent.putExtra("com.weldania.lgucirebonanofln.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        dintent.putExtra("com.weldania.lgucirebonanofln.extra.TIMESTAMP", System.currentTimeMillis());
                        if (intent != null) {
                            dintent.putExtra("com.weldania.lgucirebonanofln.extra.AUTOPLAY_INTENT", intent);
                        }
                        dintent.putExtra("com.weldania.lgucirebonanofln.extra.OVERWRITE", false);
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        dintent.putStringArrayListExtra("com.weldania.lgucirebonanofln.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                        startService(dintent);
                        // Tracking as pending is what lets the finish, cancel and error replies
                        // reduce activeDownloads.
                        addPendingDownload(source);
                        result = true;
                        done = true;
                    }
                }
            }
        }
        return result;
    }

    public final boolean queueDownload(String source) {
        // Same as download without force, autoplay or a callback intent.
        return download(source,false,false,null);
    }

    public final boolean deleteCachedItem(final String filename) {
        boolean result=false;
        // Needs a map, a non-empty key and connectivity; otherwise it returns false. It also
        // returns false for an item that is not cached.
        if (cacheMap!=null && filename!=null && filename.length()>0 && ConnectivityCheck.isAvailable()) {
            if (cacheMap.isCached(filename)) {
                final String path=cacheMap.getPath(filename);
                // With an empty path, nothing changes but the method still returns true.
                if (path!=null && path.length()>0) {
                    File file=new File(path);
                    if (file.exists()) {
                        // Deletion runs in a FileDeleteTask; the callback clears the flag and sets
                        // READY only when the delete succeeds, and otherwise broadcasts an error.
                        // The method returns true before that result is known.
                        FileDeleteTask fd = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    cacheMap.setFlag(filename,false);
                                    cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(filename,path);
                                } else {
                                    broadcastErrorMessage(filename,getString(R.string.unable_to_delete_file,path));
                                }
                            }
                        });
                        fd.execute(path);
                    } else {
                        // The file is already gone, so the entry is reset at once and no DELETED
                        // broadcast is sent.
                        cacheMap.setFlag(filename,false);
                        cacheMap.setStatus(filename, CacheItem.CacheStatus.READY);
                    }
                }
                result=true;
            }
        }
        return result;
    }

    final boolean isPendingDownload(String filename) {
        // Null-safe for both the set and the key.
        return (pendingDownloads!=null && filename!=null && pendingDownloads.contains(filename));
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
            // Uses the "audio_cache" channel that onCreate creates on API 26 and above. Ongoing
            // and only-alert-once settings keep repeated progress updates from alerting again.
            notificationBuilder=new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("") // No ticker
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }

    private void addPendingDownload(String url) {
        if (pendingDownloads==null) {
            // ArraySet ignores duplicate keys, so downloading the same URL twice keeps a single
            // entry.
            pendingDownloads=new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    final void broadcastSaved(String key) {
        Intent bintent = new Intent();
        bintent.setAction("com.weldania.lgucirebonanofln.AudioCache.broadcast.SAVED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.weldania.lgucirebonanofln.extra.FILENAME",key);
        broadcastManager.sendBroadcast(bintent);
    }

    final void broadcastLoaded(String key) {
        Intent bintent = new Intent();
        bintent.setAction("com.weldania.lgucirebonanofln.AudioCache.broadcast.LOADED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.weldania.lgucirebonanofln.extra.FILENAME",key);
        broadcastManager.sendBroadcast(bintent);
    }

    final void broadcastCancelled(String key) {
        Intent bintent = new Intent();
        bintent.setAction("com.weldania.lgucirebonanofln.AudioCache.broadcast.CANCELLED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.weldania.lgucirebonanofln.extra.FILENAME",key);
        broadcastManager.sendBroadcast(bintent);
    }

    final void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
        Intent bintent = new Intent();
        bintent.setAction("com.weldania.lgucirebonanofln.AudioCache.broadcast.STATUS_CHANGE");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum's name() string, which receivers can turn back with
        // valueOf.
        bintent.putExtra("com.weldania.lgucirebonanofln.extra.STATUS",status.name());
        bintent.putExtra("com.weldania.lgucirebonanofln.extra.FILE",key);
        broadcastManager.sendBroadcast(bintent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent bintent = new Intent();
        bintent.setAction("com.weldania.lgucirebonanofln.AudioCache.broadcast.DOWNLOADED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.weldania.lgucirebonanofln.extra.FROM_URI",url);
        bintent.putExtra("com.weldania.lgucirebonanofln.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(bintent);
    }

    final void broadcastError() {
        Intent bintent = new Intent();
        bintent.setAction("com.weldania.lgucirebonanofln.AudioCache.broadcast.ERROR");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the same action as broadcastErrorMessage but with an empty FILE extra and no
        // message.
        bintent.putExtra("com.weldania.lgucirebonanofln.extra.FILE","");
        broadcastManager.sendBroadcast(bintent);
    }

    final void broadcastErrorMessage(String key, String msg) {
        Intent bintent = new Intent();
        bintent.setAction("com.weldania.lgucirebonanofln.AudioCache.broadcast.ERROR");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.weldania.lgucirebonanofln.extra.ERROR_MESSAGE",msg);
        bintent.putExtra("com.weldania.lgucirebonanofln.extra.FILE",key);
        broadcastManager.sendBroadcast(bintent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent bintent = new Intent();
        bintent.setAction("com.weldania.lgucirebonanofln.AudioCache.broadcast.DELETED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.weldania.lgucirebonanofln.extra.FROM_URI",url);
        bintent.putExtra("com.weldania.lgucirebonanofln.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(bintent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service, so the methods above can
        // be called directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastManager must be set before any receiver is registered below; on API 26 and
        // above the channel must exist before the first notification is shown.
        NetworkChecker.init(this);
        broadcastManager=LocalBroadcastManager.getInstance(this);
        notificationManager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Also known as Oreo.
            NotificationChannel channel=new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
       }

        // Replaces a missing map or the shared EMPTY_MAP with a fresh map before the listener is
        // attached below.
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY_MAP) {
            cacheMap=new AudioCacheMap(DEFAULT_CACHE_MAX_ITEMS, mapListener);
        }
        cacheMap.statusListener=statusChangeListener;
        if (downloaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.weldania.lgucirebonanofln.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.weldania.lgucirebonanofln.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.weldania.lgucirebonanofln.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.weldania.lgucirebonanofln.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.weldania.lgucirebonanofln.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver=new FileDownloaderReceiver();
            if (downloaderReceiver!=null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver==null) {
            IntentFilter filter = new IntentFilter("com.weldania.lgucirebonanofln.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.weldania.lgucirebonanofln.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.weldania.lgucirebonanofln.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any stale saving name, but only when the receiver is newly registered;
                // the loader branch does the same for loadingFilename.
                savingFilename="";
            }
        }
        if (loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.weldania.lgucirebonanofln.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.weldania.lgucirebonanofln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.weldania.lgucirebonanofln.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.weldania.lgucirebonanofln.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename="";
            }
        }
        if (updaterReceiver==null) {
            IntentFilter filter = new IntentFilter("com.weldania.lgucirebonanofln.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.weldania.lgucirebonanofln.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.weldania.lgucirebonanofln.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so replies to the final save are not heard. Because
        // savingFilename is already "" at that point, the save below is not skipped as a
        // duplicate.
        if (downloaderReceiver!=null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        if (saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFilename="";
        }
        if (loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFilename="";
        }
        if (updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }
        // Automatically save MAP if there were changes since the last save!
        saveIfChanged();

        // Unbind from listeners.
        if (cacheMap!=null) {
            // Detaching the listeners stops a map kept in the registry from calling back into this
            // destroyed service.
            cacheMap.statusListener=null;
            cacheMap.fileDeleteListener=null;
        }

        cacheMap=null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, because equals is called on the action.
        String action = intent.getAction();
        if (action.equals("com.weldania.lgucirebonanofln.AudioCache.action.START")) {
        } else if (action.equals("com.weldania.lgucirebonanofln.AudioCache.action.SAVE_CACHE")) {
            String savefile = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.FILENAME");
            // An empty or missing filename falls back to the current file; if that is empty too,
            // saveCache ignores the request.
            if ((savefile==null || savefile.length()==0) && currentFilename!=null && currentFilename.length()>0) {
                savefile=currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // confirmed save.
            boolean onlyifchanged = intent.getBooleanExtra("com.weldania.lgucirebonanofln.extra.ONLY_IF_CHANGED", false);
            if (!onlyifchanged || hasChangedSinceSave()) {
                saveCache(savefile);
            }
        } else if (action.equals("com.weldania.lgucirebonanofln.AudioCache.action.LOAD_CACHE")) {
            String loadfile = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.FILENAME");
            // The same fallback to the current file as SAVE_CACHE; loadCache ignores an empty
            // name.
            if ((loadfile==null || loadfile.length()==0) && currentFilename!=null && currentFilename.length()>0) {
                loadfile=currentFilename;
            }
            loadCache(loadfile);
        } else if (action.equals("com.weldania.lgucirebonanofln.AudioCache.action.SET_ITEM")) {
            // Nothing to do here.
        } else if (action.equals("com.weldania.lgucirebonanofln.AudioCache.action.DOWNLOAD")) {
            String filename = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.FROM_URI");
            boolean autoplay=intent.getBooleanExtra("com.weldania.lgucirebonanofln.extra.AUTOPLAY",false);
            // OVERWRITE maps to force, so an existing cached file is downloaded again unless that
            // URL is already pending.
            boolean force=intent.getBooleanExtra("com.weldania.lgucirebonanofln.extra.OVERWRITE",false);
            PendingIntent pendingIntent=intent.getParcelableExtra("com.weldania.lgucirebonanofln.extra.AUTOPLAY_INTENT");
            download(filename,force,autoplay,pendingIntent);
        } else if (action.equals("com.weldania.lgucirebonanofln.AudioCache.action.DELETE")) {
            String filename = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.FROM_URI");
            deleteCachedItem(filename);
        }
        // After the process is killed, the system does not recreate the service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

}
