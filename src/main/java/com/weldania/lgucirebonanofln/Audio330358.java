/*
 * Runs an audio player screen that lists a playlist in a RecyclerView and drives playback through
 * a bound AudioService, while a bound AudioCacheService tracks downloaded copies of tracks.
 * onCreate builds the playlist or requests it from Audio330358_PlaylistManager. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves, cancels, unbinds and
 * unregisters in turn. When the audio service connects, the activity either adopts the service's
 * matching playlist or hands over its own, and manager broadcasts later replace the playlist field
 * and resync the service. Shuffle and repeat modes persist in shared preferences, and long-press
 * menus route ringtone, share, track info and cache actions through group ids, request codes and
 * dialog ids.
 */
package com.weldania.lgucirebonanofln;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click handler for the player controls and its own item-click and
 * context-menu listener for the adapter, so refreshAdapter builds PlaylistAdapter with this
 * activity in every listener slot.
 */
public class Audio330358 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
               PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Position of this class's name in R.array.activity_000_classes, found once in onCreate. It
     * stays -1 when no entry matches, and it is passed to ActivityNames.getName when share text
     * needs a fallback.
     */
    int activityIndex = -1;

    private static boolean sFirstLaunch = true;
    /**
     * Static, so all instances share it; isParentReachable asks it whether the parent can be
     * reached for this activity.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // Audio Source
    private Playlist playlist;
    /**
     * When set, the first track is played once both a bound service and a playlist exist;
     * onServiceConnected and refreshAdapter clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * True when Playlist.isExpandable reports that the playlist comes through the playlist manager
     * rather than being built in place from resource arrays. It gates loading in onCreate and
     * onRestart, saving in onStop, and the refresh menu item, and it is kept in the instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none. It is
     * reset to -1 once a play request has been issued, so a reconnect does not replay it.
     */
    private int autoPlayTrack = -1;

    // Audio Service
    private boolean serviceBound = false;
    /**
     * Set while a bindService call to AudioService is pending, so onStart does not bind a second
     * time; onStop clears it together with serviceBound.
     */
    private boolean bindingService = false;
    /**
     * Obtained in onCreate, before onStart registers receivers on it; the receivers only hear
     * broadcasts sent through this local manager, not system-wide ones.
     */
    private LocalBroadcastManager broadcastManager;
    private Audio330358.AudioServiceReceiver audioReceiver;
    private Audio330358.SetRingtoneReceiver ringtoneReceiver;
    private Audio330358.PlaylistManagerReceiver playlistReceiver;
    /**
     * Created on the main thread as a field initializer, so the runnables that showTrackInfo and
     * onPrepareDialog post through it run on the main thread and may touch views.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Taken from the binder on connection and cleared in onDestroy. Most methods test it for null,
     * because clicks, broadcasts and lifecycle calls can all arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * Last text put on the title label. It is saved under StatusText so the title survives
     * recreation, and it is compared with the no-track string to decide when the title may be
     * cleared or replaced.
     */
    private String statusText;

    /**
     * Visibility the blink runnable applies on its next run; it flips after each run.
     */
    private boolean statusBlinkVisible = false;

    // Audio Cache Service
    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService in onStart and again on connection; false after
     * onStop or a lost connection.
     */
    private boolean cacheBound;
    private CacheObserver cacheObserver;
    /**
     * Housekeeping task, started anew each time the cache service connects and cancelled in
     * onStop.
     */
    private Audio330358.CacheSyncTask cacheTask;
    private PlayerType playerType = PlayerType.STREAM;

    // Playlist Management
    protected RecyclerView recyclerView;
    /**
     * Kept so the scroll position can be saved through findFirstCompletelyVisibleItemPosition and
     * restored through scrollToPosition.
     */
    protected LinearLayoutManager layoutManager;

    // File saving
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, remembers which row and which sound type (1 ringtone, 2
     * notification, 3 alarm) to apply after a permission round trip. -1 in both means nothing is
     * pending, and every exit path of that flow resets both.
     */
    private int pendingItemIndex = -1;

    // Stream Info & Track Info
    AudioItem pendingItem;
    /**
     * The running info task behind progress dialog 3; it is cancelled when that dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile so reads from another thread see the latest value. isDifferentFromLastBad compares
     * stream URLs against it, and it is carried through the instance state under its own key.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState also reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK button and its cancel listener
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the track info scroll view. It is saved in onSaveInstanceState and
     * reapplied after the dialog has laid out.
     */
    int trackInfoScrollY;
    /**
     * Text blocks shown by dialog 2. A null or empty field hides its whole section, and each field
     * is saved and restored under its own key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Refresh action and progress
    private boolean needRefresh;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start the spinner later; it is also saved under StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Non-null only when needRefresh made the refresh item part of the options menu.
     */
    private MenuItem refreshMenuItem;

    // Playback UI
    private TextView titleView;
    /**
     * Play and pause occupy the same place: updatePlayButtons always shows exactly one of the two.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Toasts - We keep a reference so we can re-use it
    private Toast toast = null;

    // Theme support
    private int toolbarColor;
    /**
     * Colors applied by applyThemeColors. These starting values hold only until the theme or the
     * toolbar swatch supplies real ones; accentColor tints active controls and dimColor tints the
     * shuffle and repeat indicators when their mode is off.
     */
    private int accentColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;

    // Context menu and share options
    private boolean ringtoneAllowed = true;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu offers, and
     * onContextItemSelected checks them again before acting. shareIconAllowed instead governs the
     * share action in the options menu.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareIconAllowed = true;

    private int displayRotation = -1;

    /**
     * On connection, the activity either adopts the service's playlist, when the service already
     * holds a non-empty one that matches, or hands its own playlist to the service. After that it
     * plays any pending autoplay track.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceReference; the value read there may be
            // null, which the null checks on audioService below allow for.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before any playlist work, so the controls reflect the service's
            // state even when this activity has no playlist yet.
            refreshPlaybackUi();

            // Toggle blink task as necessary
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // setup audio service
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopting the service's own object means later changes on either side, such
                    // as the current index, are seen by both without copying.
                    if (playlist.matchesPlaylist(servicePlaylist))
                    {
                        // Take over the service playlist
                        playlist = servicePlaylist;

                        // retryCount and shuffling are reset every time a playlist is taken over
                        // or handed over, here and in each play path below.
                        audioService.retryCount = 0;
                        audioService.setShuffling(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setShuffling(false);
                }

                // An explicit track from the launching intent wins over a pending play-from-start
                // request. Each is cleared once issued, so a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators use getShuffleMode and getRepeatMode, which read stored preferences
            // first, so they show the persisted choice even if the adopted playlist carries
            // another mode.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, points the cache service at the shared cache file, starts AudioCacheLoader on
     * the per-activity cache file when one exists, and then starts the housekeeping task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            String filename = "audio_cache.dat";
            AudioCacheService svc = audioCacheService;
            if (filename.length() > 0)
            {
                if (svc.cacheMap != null)
                {
                    // When the service is on another file with a non-empty name, that file's map
                    // is registered and saved under its name before switching, so its entries are
                    // written out first. With no current name, the switch is made directly with
                    // the true flag.
                    if (!filename.equals(svc.currentFilename))
                    {
                        if (svc.currentFilename == null || svc.currentFilename.length() <= 0)
                        {
                            svc.switchToFile(filename, true);
                        }
                        else
                        {
                            AudioCacheService.registerCacheMap(svc.currentFilename, svc.cacheMap);
                            svc.saveCache(svc.currentFilename);
                            svc.switchToFile(filename, false);
                        }
                    }
                }
                else
                {
                    svc.switchToFile(filename, false);
                }
            }

            // The per-activity file is passed to AudioCacheLoader, together with the
            // MERGE_AND_DELETE flag, only when AudioCacheService.isNotFound does not report it
            // missing and it is not already the active file.
            filename = "Audio330358_cache.dat";
            if (filename.length() > 0 && !AudioCacheService.isNotFound(svc, filename) &&
                !filename.equals(svc.currentFilename))
            {
                Intent loadIntent = new Intent(svc, AudioCacheLoader.class);
                loadIntent.putExtra("com.weldania.lgucirebonanofln.extra.FILENAME", filename);
                loadIntent.putExtra("com.weldania.lgucirebonanofln.extra.MERGE_AND_DELETE", true);
                svc.startService(loadIntent);
            }

            // Cache housekeeping
            cacheTask = new Audio330358.CacheSyncTask();
            // The task reads the activity's fields through owner. A new task is started on every
            // cache connection, and onStop cancels the previous one.
            cacheTask.owner = Audio330358.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The observer reference is dropped together with the binding.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Blinks the current time label while playback is paused
    private DelayedRunner blinkTask = new DelayedRunner(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the time label between visible and invisible. startBlinking schedules
            // the runs through the runner's handler and delay, and showStatusLabel resets the
            // runner and leaves the label visible.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Reschedules itself every 1000 ms only while the service reports playing, so updates
            // stop by themselves after a pause or stop. A position of -1 moves the bar to -1 and
            // shows 0:00.
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Posting through the seek bar ties the callback to that view. refreshPlaybackUi
                // also posts this runnable whenever it finds playback active.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Building the single-line string that describes an item.
     *
     * @param item
     * @return single-line item description
     *
     * The item description is built out of title, album, artist, year and URL
     * fields, all optional.
     */
    private String describeItem(AudioItem item)
    {
        // Example: title Song, no album, artist Band and year 1999 give Song (Band, 1999); a named
        // stream then gets a space and its URL appended. With no title the URL alone is used, and
        // with neither the format string gets an empty argument.
        String itemLine = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                itemLine = title;
                if (hasAlbum || hasArtist || hasYear)
                {
                    itemLine = title + " (";
                    // needComma puts a separator only between present fields, never before the
                    // first one or after the last.
                    boolean needComma = false;
                    if (hasAlbum)
                    {
                        itemLine += album;
                        needComma = true;
                    }
                    if (hasArtist)
                    {
                        if (needComma)
                            itemLine += ", ";
                        itemLine += artist;
                        needComma = true;
                    }
                    if (hasYear)
                    {
                        if (needComma)
                            itemLine += ", ";
                        itemLine += year;
                        needComma = true;
                    }
                    itemLine += ")";
                }
                // The URL is appended only for named streams, and only on this titled path; the
                // untitled branch below already uses the bare URL.
                itemLine = item.isNamedStream() ? (itemLine.length() > 0 ? itemLine + " " : itemLine) + item.url : itemLine;
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                    itemLine = item.url;
            }
        }

        // Whatever was built goes in as the argument of R.string.listening_to, so callers receive
        // the formatted sentence, not the bare description.
        return getString(R.string.listening_to, itemLine);
    }

    /**
     * Checking permissions and if required, post a dialog to ask for them, to
     * set an item as ringtone, notification sound or alarm sound
     *
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param itemIndex   item index in playlist
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex)
    {
        // The request is stored first, because a permission result arrives later in
        // onRequestPermissionsResult, which receives only the request code and must find the row
        // in pendingItemIndex.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, a Yes/No dialog comes first: Yes
            // requests the permission, while No or cancel clears the pending request.
            String permissionStr = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionStr))
            {
                // show dialog
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // The request code handed to the system is the sound
                                                  // type itself, so onRequestPermissionsResult can map
                                                  // 1, 2 and 3 back to the RingtoneManager types.
                                                  ActivityCompat.requestPermissions(
                                                      Audio330358.this,
                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      pendingRequestCode);
                                                  break;
                                              default:
                                                  // cancel by default
                                                  pendingRequestCode = -1;
                                                  pendingItemIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public void onCancel(DialogInterface dialog)
                                      {
                                          pendingRequestCode = -1;
                                          pendingItemIndex = -1;
                                      }
                                  });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // We have permissions, proceed.
            switch (requestCode)
            {
                // Permission already held: the sound is applied at once and the pending state
                // cleared; codes other than 1 to 3 apply nothing but are still cleared.
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist
     *
     * @param maxAge maximum age of the playlist in milliseconds for loading to
     *               succeed.
     */
    private void loadPlaylist(long maxAge)
    {
        // The playlist manager service is asked to load the JSON file with the given maximum age.
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED reply and answers
        // PLAYLIST_NOT_LOADED by expanding the playlist.
        Intent intent = new Intent("com.weldania.lgucirebonanofln.Audio330358.PlaylistManager.action.LOAD", null, this, Audio330358_PlaylistManager.class);
        intent.putExtra("com.weldania.lgucirebonanofln.PlaylistManager.extra.FILENAME", "Audio330358_playlist.json");
        intent.putExtra("com.weldania.lgucirebonanofln.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the track information dialog for an item.
     *
     * @param item audio item
     * @param info stream info, or empty if the item is not a stream
     */
    void showTrackInfo(AudioItem item, StreamInfo info)
    {
        // The task and pending item are cleared first, so a later cancel of the progress dialog
        // finds nothing to stop. The dialog work is posted to the main handler, so it runs on the
        // main thread whichever thread calls this.
        infoTask = null;
        pendingItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removing progress dialog 3 makes the next info request create it again,
                    // which runs onPrepareDialog and starts a new fetch.
                    removeDialog(3);

                    String streamInfoMessage = "";
                    // Stream statistics are shown only when real stream info arrived; the object
                    // returned by StreamInfo.empty() marks the no-info case and is compared by
                    // reference.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // Example: title Radio One with stream description Talk becomes Radio One,
                        // two line separators, then Talk; without a description the title stands
                        // alone.
                        trackInfoTitle = info.getDescription().length() > 0 ? item.title + newLine + newLine + info.getDescription() : item.title;
                        // Builds five lines, joined by the platform line separator: online or
                        // offline status, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        streamInfoMessage = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;
                    trackInfoShoutcast = streamInfoMessage;
                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // sections; only title, stream info and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Sequential mode restores the shuffle icon and dims it, shuffle mode tints the icon with the
     * accent color, and any other value sets the icon, dims it and returns before the final tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Setting shuffle mode
     *
     * @param mode     shuffle mode
     * @param toastMsg optional toast message, or null
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        // The activity playlist receives the mode and, for shuffle, a fresh order; the service
        // playlist then tries to copy that order so both lists agree on which track comes next.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // Try to copy shuffle order from main activity playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean succeeded = false;
                if (playlist != null && playlist.shuffleOrder != null)
                {
                    // The order is copied only when it fits: the service playlist has no items, or
                    // exactly as many items as the order has entries. Example: 10 items and a
                    // 10-entry order are copied; 12 items make the service playlist shuffle on its
                    // own.
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                        playlist.shuffleOrder.size() == servicePlaylist.items.size())
                    {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        succeeded = true;
                    }
                }

                // Generate new shuffle order
                if (!succeeded)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Store mode in Preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name under PLAYLIST_MODE, which loadShuffleMode turns back with
                // valueOf; commit writes synchronously before the toast shows.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon in the accent
     * color, ALL_TRACKS shows the plain icon in the accent color, and other values get the plain
     * icon dimmed and an early return.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            Drawable drawable;
            int color;

            switch (repeatMode)
            {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(drawable);
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;

            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Setting repeat mode, as specified by an enum value
     *
     * @param mode     repeat mode
     * @param toastMsg optional toast message, or null
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        // Either target may be absent; the indicator and the preference write below run
        // regardless, so the choice persists even when there is no playlist or service yet.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Store mode in Preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name under REPEAT_MODE, the key that loadRepeatMode reads back.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Creating and showing a simple yes/no dialog
     *
     * @param message  message
     * @param listener button listener
     * @param cancelListener cancel listener
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Yes and No share one listener, which tells them apart by its which argument; the cancel
        // listener covers dismissal by back press or an outside touch.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Updating play buttons visibility
     *
     * @param show whether or not the buttons should be shown. The pause button
     *             is shown when this value is true and the currently displayed
     *             playlist is playing. If false, the play button is shown
     *             instead.
     */
    private void updatePlayButtons(boolean show)
    {
        // Pause shows only when the caller asks for it and the service is on this activity's
        // playlist; otherwise play shows, so playback of another playlist never shows pause on
        // this screen.
        show = show && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checking if an URL is different from the last URL for which no track
     * metadata could be found.
     *
     * @param url the URL to check
     * @return true if the URL is not null and differs from the last bad URL
     */
    private boolean isDifferentFromLastBad(String url)
    {
        // A null URL counts as not different, so callers treat it like the last bad URL.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Checking whether a cached file exists
     *
     * @param fileName cache file name
     * @return true if the cache service is bound and the file exists
     */
    private boolean isFileCached(String fileName)
    {
        // The check uses the path the cache service builds for the name, and returns false while
        // the cache service is unbound or the name is empty. CacheSyncTask also calls it from its
        // background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Showing a simple toast message
     *
     * @param message
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is created lazily and reused, so a new message replaces the text on screen
            // instead of queueing another toast behind it.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        // The request is stored before asking. On Yes, the system write-settings screen opens with
        // request code 50, and onActivityResult picks the stored request up again when the user
        // returns.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent =
                                              new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The package URI opens the settings page for this app
                                          // rather than the general list.
                                          intent.setData(Uri.parse("package:com.weldania.lgucirebonanofln"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      default:
                                          // cancel by default
                                          pendingRequestCode = -1;
                                          pendingItemIndex = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  pendingRequestCode = -1;
                                  pendingItemIndex = -1;
                              }
                          });
    }

    // Set total track time
    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Apply theme colors to content
     *
     * @param colorOverride color to override theme accent color, or -1
     */
    private void applyThemeColors(int colorOverride)
    {
        // With -1, the accent becomes a contrast color computed from the toolbar theme style, when
        // the theme defines one; any other value is used as the accent as is.
        if (colorOverride == -1)
        {
            int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0)
                accentColor = ThemeUtils.contrastColor(ThemeUtils.getThemeStyle(this, resId));
        }
        else
            accentColor = colorOverride;

        // dimColor starts as the accent and, when a toolbar theme exists, becomes a blend of that
        // style and the accent, giving the muted tint used for inactive indicators.
        dimColor = accentColor;

        int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0)
            dimColor = ThemeUtils.blend(ThemeUtils.getThemeStyle(this, resId), accentColor);

        ImageView play = findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(accentColor);

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(accentColor);

        ImageView prev = findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView next = findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start dim here; updateShuffleIndicator and updateRepeatIndicator
        // switch them to the accent when their mode is on.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(accentColor);
    }

    /**
     * Change ringtone with currently selected item.
     *
     * @param itemIndex selected item index, where 0 is the first item.
     * @param type one of the ringtone types defined by {@link
     * RingtoneManager}.
     */
    private void setAsRingtone(int itemIndex, int type)
    {
        // The checks run in order: storage mounted, playlist present, index valid, item not live,
        // and, for the ringtone type, a phone-capable device. The first failure shows a long toast
        // and starts nothing.
        if (!isExternalStorageMounted())
        {
            String message;
            message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The work is handed to SetRingtoneService with the item, the playlist's audio
                // folder and the ringtone type; the service's result broadcasts go to
                // SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.weldania.lgucirebonanofln.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.weldania.lgucirebonanofln.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                intent.putExtra("com.weldania.lgucirebonanofln.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    // Set current track time
    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Start playing selected track, or resume playing paused track
     *
     * @param index selected track index, where 0 is the first item
     *
     * As we are starting the service, if necessary, we also bind to it.
     */
    private void playTrackAt(int index)
    {
        // The playlist's current index moves even when no service is bound, so the selection
        // changes regardless; playback itself needs both an adapter item at that index and a bound
        // service.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setShuffling(false);
            // The service is started as well as bound; a started service can outlive the binding
            // that onStop drops.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.weldania.lgucirebonanofln.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling titleView forces setTrackTitle to look the label up again on its next call.
            titleView = null;

            // A bind is issued only when none exists; with an existing binding the UI is refreshed
            // directly instead of waiting for onServiceConnected.
            if (!serviceBound)
            {
                bindingService = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * Get standard event name for current activity
     *
     * @return the event name
     */
    private static String eventName()
    {
        // Lower-cases Audio and appends _event, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Helper function to return ringtone type as a string
     *
     * @param type one of the ringtone types defined by {@link
     * RingtoneManager}.
     * @return a string
     * @throws IllegalArgumentException if the type is not one of the ringtone
     *                                  types defined by {@link
     *                                  RingtoneManager}.
     */
    private String ringtoneTypeName(int type)
    {
        // Maps the three RingtoneManager types to their label strings; the callers in this class
        // pass only those three constants.
        int stringId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    // ---------------------------------------------------------------------------------
    //
    // Track title
    //
    // ---------------------------------------------------------------------------------

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the label cannot be found, so the value is still saved
        // and compared later.
        statusText = title;

        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Starts blinking the current time label, unless it is already scheduled
     */
    private void startBlinking()
    {
        // The runner is posted once and marked as scheduled, so repeated calls while paused do not
        // stack callbacks; showStatusLabel resets it.
        if (blinkTask != null)
        {
            DelayedRunner runner = blinkTask;
            if (!runner.scheduled)
            {
                runner.handler.postDelayed(runner.runnable, runner.delayMillis);
                runner.scheduled = true;
            }
        }
    }

    /**
     * Hands a playlist to the audio service. When the service holds a
     * different playlist that matches the new one, the track the service is
     * on is kept as the current track of the new playlist.
     *
     * @param newPlaylist playlist to hand to the service
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepareMerge();
            Playlist current = playlist;
            // same stays true when the activity's playlist is the very object the service holds,
            // or when all ten compared fields are equal; in that case the index search below is
            // skipped.
            boolean same = true;
            if (current != servicePlaylist)
            {
                if (current != null)
                {
                    if (!EqualsHelper.equal(servicePlaylist.name, current.name)
                        || !EqualsHelper.equal(servicePlaylist.id, current.id)
                        || !EqualsHelper.equal(servicePlaylist.title, current.title)
                        || !EqualsHelper.equal(servicePlaylist.audioFolder, current.audioFolder)
                        || !EqualsHelper.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                        || !EqualsHelper.equal(servicePlaylist.type, current.type)
                        || !EqualsHelper.equal(servicePlaylist.repeatMode, current.repeatMode)
                        || !EqualsHelper.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                        || !EqualsHelper.equal(servicePlaylist.items, current.items)
                        || !EqualsHelper.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
                        same = false;
                }
                else
                    same = false;
            }

            if (!same)
            {
                // A service playlist that does not match the new one is left in place: the method
                // returns before the hand-off, and the service keeps what it is playing.
                if (!servicePlaylist.matchesPlaylist(newPlaylist))
                    return;

                // The service's current index is trusted only when the item there is the one
                // actually playing. Otherwise the playing item is searched in the new playlist,
                // first with equals and then by case-insensitive URL. Example: a track at old
                // index 4 found at new index 2 makes 2 current.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    index = -1;
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        // Look the current item up, first by equality, then by URL
                        if (newPlaylist.items != null)
                        {
                            int size = newPlaylist.items.size();
                            for (int i = 0; i < size; i++)
                            {
                                if (currentItem.equals(newPlaylist.items.get(i)))
                                {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        if (index == -1)
                        {
                            String url = currentItem.url;
                            if (newPlaylist.items != null && url != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (url.equalsIgnoreCase(newPlaylist.items.get(i).url))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // An index of -1 or one out of range leaves the new playlist's current index as it
                // was.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // The service's playback state is copied into the new playlist; saveScrollPosition
            // later stores it by name.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    // ---------------------------------------------------------------------------------
    //
    // AudioServiceReceiver - Broadcast receiver for Audio Service events
    //
    // ---------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is on this activity's playlist, so this
            // screen never shows state for playback of another playlist.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.weldania.lgucirebonanofln.broadcast.STATE_CHANGED".equals(action))
            {
                String stateEnum = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.STATE");

                // valueOf needs the STATE extra to hold the exact name of a PlaybackState
                // constant.
                switch (AudioService.PlaybackState.valueOf(stateEnum))
                {
                    // Preparing shows pause, makes the time label visible and resets progress to
                    // zero ahead of the playing state.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayButtons(true);
                        showStatusLabel();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        showStatusLabel();
                        // On stop the title is cleared, unless it already reads the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        showStatusLabel();
                        break;

                    // Paused shows play and starts blinking the time label; the other states call
                    // showStatusLabel, which resets the blink and makes the label visible again.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The whole list is refreshed after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.weldania.lgucirebonanofln.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.weldania.lgucirebonanofln.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.weldania.lgucirebonanofln.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. While the service is stopped, a real
                // text is blanked unless the label already shows no-track.
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                setTrackTitle(trackTitle);
            }
            else if ("com.weldania.lgucirebonanofln.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.weldania.lgucirebonanofln.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves the title alone.
                String errorMessage = intent.getStringExtra("com.weldania.lgucirebonanofln.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // ---------------------------------------------------------------------------------
    //
    // SetRingtoneReceiver - Broadcast receiver for set ringtone events
    //
    // ---------------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.weldania.lgucirebonanofln.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.weldania.lgucirebonanofln.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // ---------------------------------------------------------------------------------
    //
    // PlaylistManagerReceiver - Broadcast receiver for playlist management events
    //
    // ---------------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.weldania.lgucirebonanofln.Audio330358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playing is computed before playlist is replaced, because it compares the
                // service's playlist with the old one; a service that holds no playlist also
                // counts as playing it.
                boolean playing = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matchesPlaylist(playlist));
                // The modes come from preferences, so the loaded playlist keeps the user's current
                // choices rather than whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio330358_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // merge main activity playlist with service playlist
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // After loading, the playlist goes back to the manager with a SAVE request,
                    // carrying the modes just applied.
                    savePlaylist();

                    // Hand the playlist to the service if it was playing it
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.weldania.lgucirebonanofln.Audio330358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // start expanding the playlist
                expandPlaylist();
            }
            else if ("com.weldania.lgucirebonanofln.Audio330358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as for a loaded playlist, but no SAVE request is sent from here,
                // and the spinner stops whether or not a playlist arrived.
                boolean playing = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matchesPlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio330358_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // merge main activity playlist with service playlist
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Hand the playlist to the service if it was playing it
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.weldania.lgucirebonanofln.Audio330358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.weldania.lgucirebonanofln.Audio330358.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has an effect, stopping the spinner; valueOf needs the
                // STATUS extra to name a PlaylistStatus constant.
                String playlistStatus = intent.getStringExtra("com.weldania.lgucirebonanofln.PlaylistManager.extra.STATUS");
                if (playlistStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------
    //
    // CacheSyncTask - Task for cache housekeeping in the background
    //
    // ---------------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute by the cache connection; the background pass reads the activity's
         * playlist and both services through it.
         */
        Audio330358 owner;

        /**
         * Walks the playlist and reconciles each cache entry with the files on storage, returning
         * whether any entry changed. The loop checks isCancelled on each step, so the cancel in
         * onStop stops it between items.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean updated = false;
            Playlist p = owner.playlist;
            if (p != null && owner.audioCacheService != null)
            {
                // Storage counts as ready when mounted either read-write or read-only; the pass
                // only checks whether files exist.
                boolean externalStorageReady = false;
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                    externalStorageReady = true;
                boolean onWifi = NetworkChecker.isOnWifi();
                if (owner.audioService != null)
                {
                    // playing means the service holds this playlist; only then is the service's
                    // current item used as nowPlaying.
                    boolean playing = owner.playlist.matchesPlaylist(owner.audioService.getPlaylist());
                    AudioItem nowPlaying = playing ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            // Tracks are matched by normalized URL, ignoring case, so two
                            // spellings of one address count as the same track.
                            boolean isSameTrack = nowPlaying != null && item.url != null && nowPlaying.url != null && AudioItem.normalizeUri(item.url).equalsIgnoreCase(AudioItem.normalizeUri(nowPlaying.url));

                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // An entry with the keep flag loses it when storage is not ready
                                // or its file is gone. An entry without it in DOWNLOADED state
                                // gains the flag if the file exists, and otherwise falls back to
                                // NONE.
                                if (cacheItem.keep)
                                {
                                    if (!externalStorageReady || !owner.isFileCached(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        if (externalStorageReady && owner.isFileCached(cacheItem.fileName))
                                            owner.audioCacheService.setItemFlag(uri, true);
                                        else
                                            owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // QUEUED entries are handed to the download queue only on Wi-Fi,
                                // and only for downloadable, non-live items.
                                if (onWifi && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                        owner.audioCacheService.queueDownload(item.url);
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                {
                                    // item marked as playing, but current playlist and current item not active:
                                    // mark it as stopped.
                                    if (!playing || !isSameTrack)
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // mark the currently playing item either as streaming or playing or paused
                            if (playing && isSameTrack)
                            {
                                // Streaming playback marks the entry STREAMING and local playback
                                // marks it PLAYING; a paused service gives PAUSED, and any other
                                // state leaves the status as set above.
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    else
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    updated = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the keep-flag and downloaded-file checks run;
                    // play statuses are left as they are.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.keep)
                                {
                                    if (externalStorageReady && owner.isFileCached(cacheItem.fileName))
                                        continue;
                                    owner.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;
                                    if (externalStorageReady && owner.isFileCached(cacheItem.fileName))
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    else
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                // Reached only when one of the branches above changed the entry;
                                // the continue statements skip entries that needed no change.
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread; the list is redrawn only when the background pass changed
            // something and the task was not cancelled.
            if (!isCancelled() && ((Boolean)result) && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // ---------------------------------------------------------------------------------
    //
    // AudioCacheServiceReceiver - Broadcast receiver for audio cache events
    //
    // ---------------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // ---------------------------------------------------------------------------------
    //
    // AndromoActivity - Overrides and overloads
    //
    // ---------------------------------------------------------------------------------

    /**
     * Getting whether or not the toolbar should be enabled
     *
     * @return true when the toolbar should be enabled, false otherwise
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Getting whether or not we are in a detail activity for the parent
     *
     * @return true when we are in a detail activity, false otherwise
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Getting parent class names
     *
     * @return String array with parent class names
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks if the optional parent is reachable
     *
     * @return true if the parent is reachable
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Setting up our content view
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * We get a chance to take over handling of the custom window color.
     *
     * @return true if we handle the custom window color ourselves, or false if
     * it is handled by the base class.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Getting the title to use for Analytics
     *
     * @return the title for Analytics, or null
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio330358_activity_title);
    }

    /**
     * Getting the activity type to use for Analytics
     *
     * @return the activity type for Analytics, or null
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * This gets called when the toolbar colors are ready.
     *
     * @param swatchColor toolbar background color, or -1
     * @param textColor   color to use for the music controls
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch, so the controls keep their background; the text color always goes on
        // to applyThemeColors, where -1 again means use the theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    // ---------------------------------------------------------------------------------
    //
    // AppCompatActivity - Overrides and overloads
    //
    // ---------------------------------------------------------------------------------

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the return from the write settings screen
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // permission is now held, the stored request continues to the storage-permission step;
        // otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the sound types from setRingtoneWithPermission. The row comes from
        // pendingItemIndex, because the callback carries only the code, and the pending state is
        // cleared afterwards whether or not the permission was granted.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * We get a chance to create the options menu
     *
     * @param menu the main menu
     * @return must return true for the menu to be displayed; if you return
     *         false it will not be shown
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When allowed, share is pinned to the action bar with an icon; otherwise it is removed
        // from the menu.
        if (shareIconAllowed)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only while needRefresh is set; a spinner requested earlier is
        // started now that the item exists.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Respond to the user's selection from the options menu
     *
     * @param item menu item
     * @return true to consume the message, false to continue processing
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled false passes the item on to the base class after any local action; that happens
        // for both shuffle entries, for repeat entries when there is no playlist, and for unknown
        // ids.
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            // Refresh saves the scroll position, then asks the manager to rebuild the playlist;
            // the result arrives later as PLAYLIST_EXPANDED.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            // The text comes from the service's current track, skipping the no-track title and
            // appending a named stream's URL. Otherwise it comes from the playlist's current item
            // through describeItem, and as a last resort from the activity name.
            case R.id.share:
                String messageToShare = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        messageToShare = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isNamedStream())
                    {
                        if (messageToShare.length() > 0)
                            messageToShare += " ";
                        messageToShare += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    messageToShare = describeItem(playlist.getCurrentItem());
                if (messageToShare.length() == 0)
                {
                    String appName = ActivityNames.getName(this, activityIndex);
                    messageToShare = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageToShare);
                startActivity(sendIntent);
                break;
            default:
                handled = false;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * We get a chance to adjust the options menu before it is displayed
     *
     * @param menu the main menu
     * @return must return true for the menu to be displayed; if you return
     *         false it will not be shown
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        // Checks the submenu entry matching the current shuffle mode: SEQUENTIAL checks off, any
        // other mode checks on.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null)
            {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                // ALL_TRACKS and ONE_TRACK check their own entries; any other value checks off.
                switch (mode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = repeatMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The activity is about to become visible
     *
     * This is where we bind to the service, and setup up our event receivers.
     */
    @Override
    public void onStart()
    {
        // The services are bound here and unbound in onStop, so they stay attached only while the
        // activity is visible.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The binding intent carries the START action and player type 0; the guard stops a second
        // bind while one is still pending.
        if (!serviceBound && !bindingService)
        {
            bindingService = true;
            Intent playIntent = new Intent("com.weldania.lgucirebonanofln.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.weldania.lgucirebonanofln.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes the return value of bindService, so a bind that could not be made is
        // tried again on the next start.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered once per start and removed in onStop; the null
        // checks prevent registering twice.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.weldania.lgucirebonanofln.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.weldania.lgucirebonanofln.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.weldania.lgucirebonanofln.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.weldania.lgucirebonanofln.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.weldania.lgucirebonanofln.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio330358.AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.weldania.lgucirebonanofln.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.weldania.lgucirebonanofln.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio330358.SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.weldania.lgucirebonanofln.Audio330358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.weldania.lgucirebonanofln.Audio330358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.weldania.lgucirebonanofln.Audio330358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.weldania.lgucirebonanofln.Audio330358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.weldania.lgucirebonanofln.Audio330358.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio330358.PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Refreshes with whatever service state exists now; if binding is still pending,
        // onServiceConnected refreshes again later.
        refreshPlaybackUi();
    }

    /**
     * The activity is restarted after having been stopped
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-based playlists are reloaded: an EXPANDED status starts a new expansion and
        // returns, while a SAVED status loads the saved file.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio330358_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            // The saved playlist is loaded only if it is at most a day old.
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * The activity is about to be destroyed
     */
    @Override
    public void onDestroy()
    {
        // Cancels a running info task and drops the service reference; unbinding has already
        // happened in onStop.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handling the restoring of local data after the activity has been stopped
     * and restarted.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The activity is about to be paused
     */
    @Override
    public void onPause()
    {
        // The scroll position is saved on every pause, so restoreScrollPosition in refreshAdapter
        // can find it.
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * The activity is about to be stopped
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio330358_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Housekeeping is cancelled before the cache service it reads is unbound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both binding flags, so the next onStart binds afresh.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingService = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These view references are dropped, so later calls look them up again through
        // findViewById.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * The activity resumes interaction with the user
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The activity is about to be stopped and may later be restarted
     *
     * @param outState data bundle used to save the current state of the activity
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Each key written here is read back in onCreate; the scroll offset is written only while
        // the info dialog is up.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is read from the live dialog view, so recreation keeps the reader's place in
        // the text.
        if (showingTrackInfo && trackInfoView != null)
        {
            View trackInfoScreen = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScreen != null)
            {
                trackInfoScrollY = trackInfoScreen.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // refreshSpinning is saved under StartProgressWhenActionReady, so a spinner that was
        // pending at recreation starts once the new menu exists.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Initializing the activity contents
     *
     * @param savedInstanceState data bundle used to save the current state of the activity
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState)
    {
        // The steps run in an order that matters: the broadcast manager exists before onStart
        // registers receivers, the views are wired before the playlist is built, and recyclerView
        // is set before refreshAdapter uses it.
        super.onCreate(savedInstanceState);

        // Set up broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio330358_activity_title);

        // Set up the view stubs
        ViewStub viewStub = findViewById(R.id.music_controls);
        // Inflates the music controls layout into the stub, and hides the stub if inflation
        // returned nothing.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // Set up button listeners
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        // Both indicators are clickable; onClick toggles shuffle and cycles the repeat mode.
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // Set up the track list
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find the index of this activity in the activity list
        if (activityIndex == -1)
        {
            // Example: with package name P and an array entry Audio330358, the entry matches when
            // P.Audio330358 equals this class's name; -1 remains when nothing matches.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";

            int index = -1;
            for (int i = 0, n = classNames.length; i < n; ++i)
            {
                if (className.equals(prefix + classNames[i]))
                {
                    index = i;
                    break;
                }
            }

            activityIndex = index;
        }

        // Restore instance state
        boolean restoringTrackInfo = false;
        // An open info dialog and an unfinished info request both count as restoring track info,
        // and either one changes the maximum age used when loading the saved playlist below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means the launching intent asked for no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // Set up the playlist
        if (!Audio330358_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Only when the manager is idle does the activity decide how the playlist is obtained;
            // otherwise it uses the manager's current playlist below.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The maximum age is one day normally, and 0 when track info is being shown or
                // restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four track resource
                // arrays, with the stored modes and this class as owner, and listed at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.prefix = "Audio330358/playlist_0";
                expander.source = Playlist.PlaylistExpander.Source.RESOURCE_ARRAYS;
                Resources resources = getResources();
                expander.setTrackArrays(resources.getStringArray(R.array.Audio330358_track_files),
                                        resources.getStringArray(R.array.Audio330358_track_titles),
                                        resources.getStringArray(R.array.Audio330358_track_descriptions),
                                        resources.getStringArray(R.array.Audio330358_track_types));
                expander.type = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // needRefresh and playlistExpandable are recomputed only on a fresh start; after
            // recreation the saved values restored above stand.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            // The manager's current playlist is listed until its broadcast brings the new one.
            playlist = Audio330358_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
                refreshAdapter();
            if (Audio330358_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Set up volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The ad attaches to contentAdLayout here and again in onDelayedAdLoad.
        AdHelper.attachAd(this, adLayout);

        // Remember display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Apply theme colors
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Ads
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.attachAd(this, adLayout);
    }

    // ---------------------------------------------------------------------------------
    //
    // View.OnClickListener implementation
    //
    // ---------------------------------------------------------------------------------

    /**
     * Responds to item clicks (certain views in the layout)
     *
     * @param view the view matching the ID
     */
    @Override
    public void onClick(View view)
    {
        // Dispatches by view id. Previous and next go through the service only when it plays this
        // playlist; otherwise they only move the list's selection.
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the activity's playlist to the service and starts at the playlist's
            // current index, or at 0 when there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int track = 0;
                if (playlist != null)
                    track = playlist.getCurrentIndex();
                intent.putExtra("com.weldania.lgucirebonanofln.extra.TRACK_INDEX", track);
                intent.putExtra("com.weldania.lgucirebonanofln.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Without active playback of this playlist, previous and advance(MANUAL) only move
                // the current index, and the list redraws to show the change.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
            // its own toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // ---------------------------------------------------------------------------------
    //
    // PlaylistAdapter.OnItemClickListener implementation
    //
    // ---------------------------------------------------------------------------------

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrackAt(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    // ---------------------------------------------------------------------------------
    //
    // PlaylistAdapter.OnItemContextMenuListener implementation
    //
    // ---------------------------------------------------------------------------------

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the row position as its item id and the action as its group id, which
        // onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        // Add menu items
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also needs a phone-capable device; notification, alarm and share need
        // only their flags.
        if (ringtoneAllowed && hasTelephony())
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);

        // Cache actions, offered while the cache service is bound, each where its handler acts:
        // 11 download and play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop,
        // 18 rewind to start, 19 delete cached file.
        if (item != null && cacheBound && audioCacheService != null)
        {
            boolean cached = audioCacheService.isCached(item.url);
            CacheItem.CacheStatus cacheStatus = audioCacheService.getCacheItem(item.url).status;
            // downloading covers both QUEUED and DOWNLOADING, so a queued item offers cancel
            // instead of download.
            boolean downloading = cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
            if (item.isDownloadable() && !item.source.isLive() && !cached && !downloading)
            {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
            if (downloading)
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            if (cached)
                menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play_downloaded);
            else
                menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
            // Pause, stop and rewind are offered only for the row the service is currently on, and
            // only when the service is on this playlist.
            boolean current = isPlayingCurrentPlaylist() && AudioItem.isSameItem(item, audioService.getCurrentItem());
            if (current && audioService.isPlaying())
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            if (current && audioService.hasTrack())
            {
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
            }
            if (cached)
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    // ---------------------------------------------------------------------------------
    //
    // Context menu
    //
    // ---------------------------------------------------------------------------------

    /**
     * Respond to the user's selection from a context menu (long-press)
     *
     * @param item context menu item
     * @return true to consume the message, false to continue processing
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position and the group id the action, as set in
        // onCreateItemContextMenu; an id of -1 goes to the base class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info stores the item and shows progress dialog 3, whose preparation in
        // onPrepareDialog starts the fetch.
        if (groupId == 6)
        {
            // Track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Sound actions check the write-settings permission first; without it, the
            // write-settings screen is requested before the storage permission.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                if (shareAllowed)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String messageToShare = describeItem(audioItem);
                            if (messageToShare.length() == 0)
                            {
                                String appName = ActivityNames.getName(this, activityIndex);
                                messageToShare = getString(R.string.listening_to, appName);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, messageToShare);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            case 11:
            {
                // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                    {
                        // Two PendingIntents are built, one that reloads the saved playlist and
                        // one that plays the track, each with its own code from
                        // RequestCodes.next(). PendingIntent matching ignores extras, so intents
                        // differing only in extras would otherwise resolve to one existing
                        // PendingIntent.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.weldania.lgucirebonanofln.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.weldania.lgucirebonanofln.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.weldania.lgucirebonanofln.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.weldania.lgucirebonanofln.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.weldania.lgucirebonanofln.extra.PLAYLIST_MANAGER_PREFIX", Audio330358_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.weldania.lgucirebonanofln.extra.TITLE", title);
                        Intent loadIntent = Audio330358_PlaylistManager.createLoadIntent(this, "Audio330358_playlist.json");
                        playIntent.putExtra("com.weldania.lgucirebonanofln.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the same URL and
                            // autoplay data.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.url, false, true, autoplayIntent);
                            else
                            {
                                Intent download = new Intent("com.weldania.lgucirebonanofln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.weldania.lgucirebonanofln.extra.FROM_URI", audioItem.url);
                                download.putExtra("com.weldania.lgucirebonanofln.extra.AUTOPLAY", true);
                                download.putExtra("com.weldania.lgucirebonanofln.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(download);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 12:
            {
                // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                    {
                        // Download without autoplay takes the same two routes: an intent when the
                        // cache service is unbound, otherwise its queue.
                        if (audioCacheService == null)
                        {
                            Intent download = new Intent("com.weldania.lgucirebonanofln.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.weldania.lgucirebonanofln.extra.FROM_URI", audioItem.url);
                            download.putExtra("com.weldania.lgucirebonanofln.extra.AUTOPLAY", false);
                            startService(download);
                        }
                        else
                            audioCacheService.queueDownload(audioItem.url);
                    }
                }
                break;
            }
            case 13:
            {
                // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        AudioCacheService svc = audioCacheService;
                        String url = audioItem.url;
                        // Cancel is sent only for entries still QUEUED or DOWNLOADING; the
                        // downloader receives the URL, the current time and the active cache file
                        // name.
                        if (svc.cacheMap != null && url != null && url.length() > 0)
                        {
                            CacheItem.CacheStatus itemStatus = svc.cacheMap.getStatus(url);
                            if (itemStatus == CacheItem.CacheStatus.QUEUED || itemStatus == CacheItem.CacheStatus.DOWNLOADING)
                            {
                                Intent dequeue = new Intent("com.weldania.lgucirebonanofln.FileDownloader.action.CANCEL", null, svc.getApplicationContext(), FileDownloader.class);
                                dequeue.putExtra("com.weldania.lgucirebonanofln.extra.FROM_URI", url);
                                dequeue.putExtra("com.weldania.lgucirebonanofln.extra.TIMESTAMP", System.currentTimeMillis());
                                dequeue.putExtra("com.weldania.lgucirebonanofln.extra.AUDIO_CACHE_FILENAME", svc.currentFilename);
                                svc.startService(dequeue);
                            }
                        }
                    }
                }
                break;
            }
            case 14:
            case 15:
                // Play
                playTrackAt(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act on the service's current track, provided this playlist is the
            // service's and the row can be selected.
            case 16:
                // Pause
                if (audioService != null && playlist != null && playlist.matchesPlaylist(audioService.getPlaylist()) &&
                    playlist.canSelect(position))
                {
                    audioService.retryCount = 0;
                    audioService.setShuffling(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null && playlist.matchesPlaylist(audioService.getPlaylist()) &&
                    playlist.canSelect(position))
                {
                    audioService.retryCount = 0;
                    audioService.setShuffling(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind seeks to zero only when this playlist is the service's and the row can be
            // selected. Either branch resets the cached progress for the row's URI, and the list
            // redraws if anything changed.
            case 18:
                // Rewind to start
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.matchesPlaylist(audioService.getPlaylist()) &&
                        playlist.canSelect(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setShuffling(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUriAt(position), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUriAt(position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
            {
                // Delete cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Deletion goes through the bound cache service when possible; otherwise a
                        // DELETE intent starts it with the URL.
                        if (audioCacheService == null)
                        {
                            Intent delete = new Intent("com.weldania.lgucirebonanofln.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.weldania.lgucirebonanofln.extra.FROM_URI", audioItem.url);
                            startService(delete);
                        }
                        else
                            audioCacheService.deleteCachedItem(audioItem.url);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its checks skipped the action.
        return true;
    }

    // ---------------------------------------------------------------------------------
    //
    // Dialogs
    //
    // ---------------------------------------------------------------------------------

    /**
     * Creates a dialog with the specified dialog ID
     *
     * @param id the dialog ID
     * @return the dialog
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        AlertDialog.Builder builder;
        ProgressDialog progressDialog;

        // Dialog 2 is the track info sheet and dialog 3 the indeterminate progress shown while
        // info loads; other ids go to the base class.
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the task and removes the dialog, so a later
                // request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Prepares a dialog before it is shown
     *
     * @param id     the dialog ID
     * @param dialog the dialog to prepare
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Nothing is filled unless dialog 2 is meant to show and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView infoTitle = trackInfoView.findViewById(R.id.title_text);
                // An empty title falls back to the track_has_no_title string.
                if (infoTitle != null)
                    infoTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text are hidden together when its text is null
                // or empty, and shown with the text otherwise; album, year, stream info and
                // description repeat the same pattern.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                else
                {
                    if (artistLabel != null)
                        artistLabel.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (albumLabel != null)
                        albumLabel.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                else
                {
                    if (albumLabel != null)
                        albumLabel.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (yearLabel != null)
                        yearLabel.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                else
                {
                    if (yearLabel != null)
                        yearLabel.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (shoutcastLabel != null)
                        shoutcastLabel.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                else
                {
                    if (shoutcastLabel != null)
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if (descriptionLabel != null)
                        descriptionLabel.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                else
                {
                    if (descriptionLabel != null)
                        descriptionLabel.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied through post, so the scroll runs after the
                        // dialog has laid out its content.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            case 3:
                // With no pending item, a loading runnable is posted instead of starting a fetch.
                if (pendingItem == null)
                {
                    if (mainHandler == null)
                        return;
                    mainHandler.post(new ShowLoadingRunnable(this));
                }
                else if (pendingItem.source.isLive())
                {
                    // A live stream whose URL equals the last bad one skips the network request
                    // and shows empty stream info at once; any other stream is fetched by
                    // StreamInfoTask.
                    AudioItem item = pendingItem;
                    String streamUrl = item.url;
                    if (!isDifferentFromLastBad(streamUrl))
                        showTrackInfo(item, StreamInfo.empty());
                    else
                    {
                        StreamInfoCallback callback = new StreamInfoCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(streamUrl);
                    }
                }
                else
                {
                    AudioItem item = pendingItem;
                    String url = item.url;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    // Asset items are read through a file descriptor under the playlist's audio
                    // folder. Example: folder audio and URL a.mp3 open audio/a.mp3; an empty or
                    // null folder uses the URL as is.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try
                        {
                            String path = url;
                            if (playlist.audioFolder != null && !"".equals(playlist.audioFolder))
                                path = playlist.audioFolder + "/" + path;
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetTask.execute(fd);
                            return;
                        }
                        catch (IOException e)
                        {
                            // On failure the request is cleared and an error runnable is posted
                            // for the item.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new ShowErrorRunnable(this, item));
                            return;
                        }
                    }
                    else
                    {
                        // Any other item has its info read from its URL by UrlInfoTask.
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        infoTask = urlTask;
                        urlTask.execute(url);
                    }
                }
                break;
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track
     * resources and save it afterwards.
     */
    private void expandPlaylist()
    {
        // The manager receives the four track array ids, the JSON file name and
        // SAVE_AFTER_EXPANDING set to true, and its PLAYLIST_EXPANDED broadcast later brings the
        // result to PlaylistManagerReceiver.
        Intent intent = new Intent("com.weldania.lgucirebonanofln.Audio330358.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio330358_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.prefix = "Audio330358/playlist_0";
        expander.type = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist p = expander.build();
        // The playlist built here carries only prefix, type, modes and owner, and it becomes the
        // manager's current playlist before the service call.
        Audio330358_PlaylistManager.setCurrentPlaylist(p);

        // Track resources and target file
        int tracksResId = R.array.Audio330358_track_files;
        int titlesResId = R.array.Audio330358_track_titles;
        int descResId = R.array.Audio330358_track_descriptions;
        int typesResId = R.array.Audio330358_track_types;
        String jsonFilename = "Audio330358_playlist.json";

        intent.putExtra("com.weldania.lgucirebonanofln.PlaylistManager.extra.FILES_RES_ID", tracksResId);
        intent.putExtra("com.weldania.lgucirebonanofln.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        intent.putExtra("com.weldania.lgucirebonanofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descResId);
        intent.putExtra("com.weldania.lgucirebonanofln.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        intent.putExtra("com.weldania.lgucirebonanofln.PlaylistManager.extra.FILENAME", jsonFilename);
        intent.putExtra("com.weldania.lgucirebonanofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop,
        // stops it.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, with this activity as context and in both listener slots,
     * and otherwise swaps in the playlist; then it restores the scroll position and handles any
     * pending autoplay.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore scroll position
        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Autoplay fires when the service is active, or when it is paused on another
                // playlist; a service paused on this playlist stays paused. autoPlayTrack is
                // cleared either way.
                boolean samePlaylist = playlist.matchesPlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.matchesPlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE; the scroll data lives in
     * getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.weldania.lgucirebonanofln.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored preference wins; the fallbacks apply only when loadRepeatMode returns null,
        // which happens only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup order as getRepeatMode: stored preference, then the playlist, then the
        // service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            // Default to SEQUENTIAL
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        // With nothing stored, the default is OFF's name, so a name is always returned; valueOf
        // needs any stored value to be a RepeatMode constant name.
        if (prefs != null)
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return result;
    }

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls to the saved first visible row, or to row 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is completely visible, and it is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        // The playlist's player state and current index are stored alongside the
                        // scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // The common test for whether the service's playlist is this activity's; play buttons,
        // receivers, seeking and context entries all depend on it.
        return audioService != null && playlist != null && playlist.matchesPlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // The write-settings permission exists as a runtime grant from API 23; older versions
        // count as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; otherwise any phone type other
        // than NONE does.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts, so read-only storage fails the ringtone check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh progress, or remembers to show it once the refresh
     * menu item is available.
     */
    private void startRefreshSpinner()
    {
        // Expanding the action view shows the progress. Without the menu item, the request is
        // parked in refreshSpinning for onCreateOptionsMenu to replay.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    /**
     * Hides the refresh progress.
     */
    private void stopRefreshSpinner()
    {
        // The flag is cleared in both cases, so a parked request is dropped as well.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Load playback view with currently selected item, and repeat mode
     */
    private void refreshPlaybackUi()
    {
        // Refresh play UI
        seekBar = findViewById(R.id.seekbar);
        // The seek bar is looked up on every call because onStop nulls it; without one, nothing
        // else is refreshed.
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                // The bar's maximum is the track duration and its progress the position, both in
                // the units TimeFormatter formats.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the label was never set or shows the no-track
                // text, so error messages and now-playing text survive a refresh.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getTrackTitle());
                int position = audioService.getPosition();
                String positionText;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);
                int duration = audioService.getDuration();
                String durationText;
                if (duration != -1)
                    durationText = TimeFormatter.format(duration);
                else
                    durationText = "0:00";
                setTotalTimeText(durationText);
                // Progress updates are scheduled only while playing; from then on progressRunnable
                // reschedules itself.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
            else
                seekBar.setProgress(0);

            // Seeking reaches the service only for user drags and only while this playlist is
            // playing; the time label follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayButtons(audioService.isPlaying());
        }
        else // no service
        {
            // Disabled controls, zero times and the no-track title show that this screen's
            // playlist is not the one playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showStatusLabel();

            RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
            if (viewAdapter != null)
                viewAdapter.notifyDataSetChanged();
        }
    }

    private void savePlaylist()
    {
        // The activity's playlist becomes the manager's current one before the SAVE request is
        // sent with the JSON file name; the reply arrives as PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.weldania.lgucirebonanofln.Audio330358.PlaylistManager.action.SAVE", null, this, Audio330358_PlaylistManager.class);
        String filename = "Audio330358_playlist.json";
        intent.putExtra("com.weldania.lgucirebonanofln.PlaylistManager.extra.FILENAME", filename);

        Audio330358_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void showStatusLabel()
    {
        // Resets the blink runner and forces the time label visible, so a label hidden mid-blink
        // reappears.
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.reset();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
