/*
 * Sets up the platform pieces the app needs under Robolectric before each test, then drives the
 * screen and its services and reports what the user would see. The constructor starts the server,
 * registers track durations and metadata, installs the media store provider and gives bindService
 * the binders of service instances held in running. pump is the main loop: it advances the main
 * looper in 20 ms steps and runs one queued started service per step. Most actions (launch,
 * tapRow, click, option) end with pump, so their effects are settled when they return. shutdown
 * must be called last, because broadcast registrations outlive the application.
 */
package com.weldania.lgucirebonanofln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Plays the system's part for the app under Robolectric, for the start run and the tests: the
 * stand-in server runs, MediaPlayer knows the tracks, started services run as the system runs
 * them, and bound services hand their binders to bindService.
 */
final class AppHarness
{
    /**
     * Every track reports this many milliseconds to MediaPlayer, so player times and seek bar
     * limits follow from it.
     */
    static final int TRACK_MILLIS = 4000;
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    final StandInServer server;
    /**
     * One controller per service class. service() fills it lazily, runStarted drops an
     * IntentService once its work is done, and shutdown destroys and clears it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Pre-incremented before every startCommand, so start ids begin at 1 and keep rising across
     * all services.
     */
    private int startId;
    /**
     * Every receiver that listen registers is kept here so shutdown can unregister it.
     */
    private final List<BroadcastReceiver> recorders = new ArrayList<>();
    /** The intents that the screen binds with; Robolectric lists them among the started ones. */
    private final Intent[] bindIntents = {
        new Intent("com.weldania.lgucirebonanofln.audio.action.START", null, app, AudioService.class),
        new Intent(app, AudioCacheService.class)};
    /**
     * Null until launch, and shutdown only tears down the screen when it is set.
     */
    ActivityController<Audio330358> controller;
    Audio330358 activity;

    AppHarness() throws IOException
    {
        server = StandInServer.start();
        // Tests begin with immediate responses and the source online; a test may raise the delay
        // later, as the cancel test does with 1500 ms.
        server.setResponseDelay(0);
        server.setSourceOnline(true);
        // A device whose external storage is mounted.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Every track the app hands to MediaPlayer is prepared in 50 ms and lasts TRACK_MILLIS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 50));
        registerMetadata();
        // Creating the provider under the "media" authority makes the app's MediaStore inserts,
        // type lookups and file opens reach MediaStoreProvider.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        // The binder comes from the same instance that service() returns and that runStarted later
        // drives, so bound and started calls reach one object. onBind gets a null intent.
        shadowApp.setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
        // The cache service's binder is tied to the exact bind intent, which runStarted also
        // recognises and skips.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindIntents[1],
            new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    /**
     * Tells Robolectric's MediaMetadataRetriever what the sample's remote file and asset track
     * hold. File descriptors are known by their offset, as the asset's is within the app's package.
     */
    private void registerMetadata() throws IOException
    {
        // Any file-descriptor data source is keyed as "fd@" plus its offset. That makes the app's
        // opening of the asset match the key built below from the same offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        String morning = "http://localhost:8765/audio/morning.wav";
        String chime;
        try (AssetFileDescriptor fd = app.getAssets().openFd("audio/chime.wav"))
        {
            chime = "fd@" + fd.getStartOffset();
        }
        // Each row is a data-source key followed by title, artist, album and year, in the same
        // order as keys.
        String[][] metadata = {
            {morning, "Morning Song (Sample)", "The Stand-ins", "Samples", "2026"},
            {chime, "Chime", "App Sounds", "", "2025"}};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                      MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        // track[i + 1] pairs with keys[i]; for example i = 0 registers "Morning Song (Sample)" as
        // the title of the morning URL. The chime's empty album is registered too.
        for (String[] track : metadata)
            for (int i = 0; i < keys.length; i++)
                ShadowMediaMetadataRetriever.addMetadata(track[0], keys[i], track[i + 1]);
    }

    /**
     * The device's media store, which the host lacks: it keeps the rows inserted into it, tells
     * their MIME type and opens their files.
     */
    public static class MediaStoreProvider extends android.content.ContentProvider
    {
        /**
         * A row's id is its list index plus one. Rows are only appended, so ids stay stable.
         */
        private final List<android.content.ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values)
        {
            rows.add(values);
            // Ids start at 1: the first insert returns the given URI with /1 appended, the second
            // with /2.
            return android.content.ContentUris.withAppendedId(uri, rows.size());
        }

        private android.content.ContentValues row(android.net.Uri uri)
        {
            int id = (int)android.content.ContentUris.parseId(uri);
            // An id outside 1..size yields null; with two rows, ids 0 and 3 both miss.
            return id >= 1 && id <= rows.size() ? rows.get(id - 1) : null;
        }

        @Override
        public String getType(android.net.Uri uri)
        {
            android.content.ContentValues row = row(uri);
            // Unknown rows have no type. A known row reports whatever MIME_TYPE value was inserted
            // with it.
            return row != null ? row.getAsString(android.provider.MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException
        {
            android.content.ContentValues row = row(uri);
            if (row == null)
                throw new java.io.FileNotFoundException(uri.toString());
            // Opens the path stored in the row's DATA column, read-only. A missing file surfaces
            // as the FileNotFoundException that open throws.
            return android.os.ParcelFileDescriptor.open(new java.io.File(row.getAsString(android.provider.MediaStore.MediaColumns.DATA)),
                                                        android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // Queries get no cursor, and update and delete report zero rows, so only inserted rows
            // can be read back.
            return null;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args)
        {
            return 0;
        }
    }

    /** The running instance of a service, created as the system would on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls)
    {
        // The first request creates the service, as the system does on first bind or start. Later
        // requests return that same instance until it is destroyed and removed.
        ServiceController<? extends Service> c = running.get(cls);
        if (c == null)
        {
            c = Robolectric.buildService(cls).create();
            running.put(cls, c);
        }
        // The cast holds because each entry was built from the class it is stored under.
        return (T)c.get();
    }

    /** Records the local broadcasts of those actions, in order. */
    List<Intent> record(String... actions)
    {
        // The list is returned live and fills as broadcasts arrive, so callers read it after
        // pumping.
        final List<Intent> seen = new ArrayList<>();
        listen(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                seen.add(intent);
            }
        }, actions);
        return seen;
    }

    /** Hands the local broadcasts of those actions to the receiver until shutdown. */
    void listen(BroadcastReceiver receiver, String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Adding DEFAULT lets intents that carry that category match. A filter matches only when
        // it contains every category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        recorders.add(receiver);
    }

    /** Ends the screen and the services, as the system does when the app goes away. */
    void shutdown()
    {
        if (controller != null)
            controller.pause().stop().destroy();
        for (ServiceController<? extends Service> c : running.values())
            c.destroy();
        running.clear();
        // Runs whatever the destroys posted, such as a service saving its state on the way out,
        // before receivers are removed.
        pump();
        // LocalBroadcastManager outlives the test's application: leave no receiver behind.
        for (BroadcastReceiver receiver : recorders)
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    Audio330358 launch(Intent intent)
    {
        // setup takes the screen through create, start, post-create, resume and becomes visible,
        // so views and menus exist before pump runs the services it started.
        controller = Robolectric.buildActivity(Audio330358.class, intent).setup();
        activity = controller.get();
        pump();
        return activity;
    }

    /** Lets time pass on the main thread and runs the services that were started meanwhile. */
    void pump()
    {
        // One call advances the main looper by at most 50 × 20 ms = 1 s. It returns early once no
        // started service is waiting after a step.
        for (int round = 0; round < 50; round++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null)
                return;
            runStarted(intent);
        }
    }

    /** Pumps until the condition holds, for ten seconds at the most. */
    boolean waitFor(BooleanSupplier condition)
    {
        // The deadline uses wall-clock time, and the thread sleeps between pumps. This lets
        // conditions that depend on work off the main looper advance in real time. An interrupt
        // ends the wait with false.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                return false;
            pump();
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                return false;
            }
        }
        return true;
    }

    private void runStarted(Intent intent)
    {
        // filterEquals compares action, data, type, class and categories but not extras. A cache
        // intent with an AudioCache action therefore differs from the bind intent, which has no
        // action, and is run.
        for (Intent bind : bindIntents)
            if (bind.filterEquals(intent))
                return;
        Class<? extends Service> cls;
        try
        {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch (ClassNotFoundException e)
        {
            // A start for a class that cannot be found fails the test instead of being dropped.
            throw new AssertionError(e);
        }
        Service service = service(cls);
        ServiceController<? extends Service> c = running.get(cls);
        // Delivers the intent with flags 0 and the next start id to the single instance of that
        // class.
        c.withIntent(intent).startCommand(0, ++startId);
        if (service instanceof IntentService)
        {
            // An IntentService handles its intents on its own looper. Idling that looper runs the
            // work before the method returns. The service is then destroyed and forgotten, so the
            // next start creates a fresh instance.
            shadowOf(workLooper((IntentService)service)).idle();
            c.destroy();
            running.remove(cls);
        }
    }

    private static Looper workLooper(IntentService service)
    {
        try
        {
            // Reads IntentService's private looper field by reflection. If the field is absent or
            // inaccessible, the test fails.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper)field.get(service);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    RecyclerView recycler()
    {
        return (RecyclerView)activity.findViewById(R.id.recycler);
    }

    /** The row at position, laid out as the screen shows it. */
    View row(int position)
    {
        RecyclerView recycler = recycler();
        // A fixed 480 × 4000 pixel layout creates view holders for the visible rows; without
        // layout, findViewHolderForAdapterPosition has nothing to return.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                         View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 4000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    void tapRow(int position)
    {
        row(position).performClick();
        pump();
    }

    /** A row's context menu entries, in order, each as GROUP=TITLE. */
    List<String> contextMenu(int position)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            entries.add(menu.getItem(i).getGroupId() + "=" + menu.getItem(i).getTitle());
        return entries;
    }

    /**
     * Long-presses a row and picks the context menu entry of that group, as the platform does;
     * the services it starts are left for the next pump.
     */
    boolean pickContextItem(int position, int group)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            // The first item in the group wins. False means no item had that group. Nothing is
            // pumped, so started services wait in the queue.
            if (menu.getItem(i).getGroupId() == group)
            {
                activity.onContextItemSelected(menu.getItem(i));
                return true;
            }
        }
        return false;
    }

    void click(int id)
    {
        activity.findViewById(id).performClick();
        pump();
    }

    void option(int id)
    {
        shadowOf(activity).clickMenuItem(id);
        pump();
    }

    String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    boolean visible(int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The texts that the dialog on top shows, one a line, or "" when none is showing: the screen's
     * managed dialogs first (3, the progress dialog, then 2), else the dialog shown last. The
     * host's removeDialog forgets a managed dialog without dismissing it, so a removed one counts
     * as gone, as on a device.
     */
    String describeDialog()
    {
        android.app.Dialog dialog = null;
        // Checks managed dialog 3 before 2; the first one showing is kept.
        for (int id : new int[]{3, 2})
        {
            android.app.Dialog managed = shadowOf(activity).getDialogById(id);
            if (dialog == null && managed != null && managed.isShowing())
                dialog = managed;
        }
        android.app.Dialog latest = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The latest dialog counts only when no managed one is showing. A progress dialog is never
        // taken from here.
        if (dialog == null && latest != null && latest.isShowing() && !(latest instanceof android.app.ProgressDialog))
            dialog = latest;
        if (dialog == null)
            return "";
        StringBuilder out = new StringBuilder();
        collectTexts(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    /**
     * Closes the dialog shown last. The host's showDialog prepares only a dialog that it creates,
     * where a device prepares it each time: the screen's info dialog is forgotten too, so that the
     * next showDialog prepares it as a device does.
     */
    void closeDialog()
    {
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        activity.removeDialog(2);
    }

    private static void collectTexts(View view, StringBuilder out)
    {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Texts are gathered depth-first in child order, one per line; empty texts add nothing.
        if (view instanceof TextView && ((TextView)view).getText().length() > 0)
            out.append(((TextView)view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup)view).getChildCount(); i++)
                collectTexts(((android.view.ViewGroup)view).getChildAt(i), out);
    }

    /** What the screen shows: title, rows (the current one marked), track, times and controls. */
    String describeScreen()
    {
        StringBuilder out = new StringBuilder();
        out.append("Toolbar: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        RecyclerView.Adapter<?> adapter = recycler().getAdapter();
        // Before the adapter is set, no rows are listed.
        int count = adapter != null ? adapter.getItemCount() : 0;
        for (int i = 0; i < count; i++)
        {
            View row = row(i);
            TextView title = (TextView)row.findViewById(R.id.row_title);
            // The activated row gets " > " and the others three spaces. For example, "   1. Chime"
            // or " > 0. Morning Song".
            out.append(row.isActivated() ? " > " : "   ").append(i).append(". ").append(title.getText()).append('\n');
        }
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        out.append("Track: ").append(text(R.id.track_title)).append('\n');
        // A hidden current time shows as four spaces so the line keeps its shape.
        out.append("Time: ").append(visible(R.id.time_current) ? text(R.id.time_current) : "    ")
           .append(" / ").append(text(R.id.time_total))
           .append("  seek bar ").append(seekBar.getProgress()).append(" of ").append(seekBar.getMax())
           .append(seekBar.isEnabled() ? "" : " (disabled)").append('\n');
        out.append("Controls:");
        int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat};
        String[] names = {"shuffle", "prev", "play", "pause", "next", "repeat"};
        // Visible controls are named in the fixed order of ids. A control that is not VISIBLE,
        // such as play while pause shows, is left out.
        for (int i = 0; i < ids.length; i++)
            if (visible(ids[i]))
                out.append(' ').append(names[i]);
        return out.append('\n').toString();
    }
}
