/*
 * Keeps tracks in items with a current index, where -1 means none, and computes a play order from
 * shuffleMode: either the stored shuffleOrder permutation or plain sequence. advance and previous
 * walk that order and apply repeatMode. PlaylistExpander builds a playlist from parallel track
 * arrays, fetching M3U or PLS files over HTTP for nested entries. PlaylistLoader writes a playlist
 * as JSON through toJson and reads it back through fromJson, among the app's private files. Both
 * helpers expose a volatile state that another thread can set to CANCELLED to stop them between
 * steps.
 */
package com.weldania.lgucirebonanofln;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, a shuffle order and the rules by which playback moves
 * from one track to the next.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistType { AUTOMATIC }

    /** Why playback moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Folder of the app's assets that asset tracks stand in. */
    static final String ASSET_FOLDER = "audio";

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String subtitle;
    public String artwork;
    public String audioFolder = ASSET_FOLDER;
    public String ownerClassName;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indices, played in this order while shuffling; null until shuffled. */
    public List<Integer> shuffleOrder;
    /**
     * -1 means no current track; setCurrentIndex stores only -1 or an index that is valid when it
     * is called.
     */
    private int currentIndex = -1;

    Playlist()
    {
    }

    /** The playlist that the loader has read. */
    public Playlist(PlaylistLoader loader, Context context)
    {
        // The loader must already hold a playlist, from load or from its constructor, before this
        // runs.
        copyFrom(loader.playlist);
    }

    private void copyFrom(Playlist other)
    {
        id = other.id;
        name = other.name;
        title = other.title;
        description = other.description;
        author = other.author;
        subtitle = other.subtitle;
        artwork = other.artwork;
        audioFolder = other.audioFolder;
        ownerClassName = other.ownerClassName;
        type = other.type;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        playerState = other.playerState;
        // The lists are copied, so changes to this playlist's order or items leave the source's
        // lists alone; the AudioItem objects themselves are shared.
        items = new ArrayList<>(other.items);
        shuffleOrder = other.shuffleOrder != null ? new ArrayList<>(other.shuffleOrder) : null;
        currentIndex = other.currentIndex;
    }

    /** True when the app's playlist holds an entry that is a playlist of its own. */
    public static boolean isExpandable(Context context)
    {
        // Stops at the first type that AudioItem.Source.fromType maps to PLAYLIST.
        for (String type : context.getResources().getStringArray(R.array.Audio330358_track_types))
            if (AudioItem.Source.fromType(type) == AudioItem.Source.PLAYLIST)
                return true;
        return false;
    }

    /**
     * Called before two instances of a playlist are compared and merged. Playlists live in one
     * process and are changed on the main thread only, so there is nothing to prepare.
     */
    public static void prepareMerge()
    {
    }

    public int size()
    {
        // A null items list counts as empty, so the index checks below stay valid.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index)
    {
        // Out-of-range indexes, including -1, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUriAt(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** True when the row names a track that can be made current. */
    public boolean canSelect(int index)
    {
        return getItem(index) != null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** Makes the track at index current; an index outside the list clears the current track. */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** The same playlist: the same id, and the same owner where both name one. */
    public boolean matchesPlaylist(Playlist other)
    {
        if (other == null)
            return false;
        if (other == this)
            return true;
        // An owner missing on either side does not block the match: ids "a" and "a" match when one
        // owner is null, but owners X and Y differ.
        return EqualsHelper.equal(id, other.id)
            && (ownerClassName == null || other.ownerClassName == null || ownerClassName.equals(other.ownerClassName));
    }

    /** Makes a new random shuffle order over all items. */
    public void shuffle()
    {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        // Uses the default random source, so each call gives a new order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The play order: the shuffle order while shuffling, else the items in sequence. */
    private List<Integer> playOrder()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            // A missing order, or one whose length no longer fits the items (after items change,
            // or from a mismatched saved order), is replaced before use.
            if (shuffleOrder == null || shuffleOrder.size() != size())
                shuffle();
            return shuffleOrder;
        }
        // In sequence mode the order is rebuilt on each call as 0..size-1, and shuffleOrder is
        // left untouched.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        return order;
    }

    /**
     * Moves to the track that plays next. At a track's end, ONE_TRACK stays on it; past the last
     * track ALL_TRACKS wraps to the first, while OFF stops there.
     *
     * @return true when there is a track to play
     */
    public boolean advance(AdvanceReason reason)
    {
        if (size() == 0)
            return false;
        // Only a track's natural end repeats under ONE_TRACK; a MANUAL advance moves on as usual,
        // and so does any advance when there is no current track.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        List<Integer> order = playOrder();
        // indexOf gives -1 when there is no current track, so position becomes 0 and playback
        // starts at the head of the play order. Example: order [2, 0, 1] with current 0 gives
        // position 2, so index 1 plays next.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size())
        {
            // At the end without ALL_TRACKS, currentIndex is left unchanged and false tells the
            // caller that playback stops.
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the track before the current one in play order; from the first, ALL_TRACKS wraps
     * to the last and the others stay on the first.
     */
    public boolean previous()
    {
        if (size() == 0)
            return false;
        List<Integer> order = playOrder();
        // With no current track the position is -2, which is treated like the first: ALL_TRACKS
        // goes to the last entry, the others to the first. With order [2, 0, 1] and current 2,
        // ALL_TRACKS picks index 1.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0)
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Null string fields are left out, since JSONObject.put with a null value removes the key, and
     * fromJson reads the missing keys back as null.
     */
    JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("description", description);
        json.put("author", author);
        json.put("subtitle", subtitle);
        json.put("artwork", artwork);
        json.put("audioFolder", audioFolder);
        json.put("ownerClassName", ownerClassName);
        // Enums are stored by name, so renaming a constant makes older files fail to load.
        json.put("type", type.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playerState", playerState.name());
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items)
            array.put(item.toJson());
        json.put("items", array);
        if (shuffleOrder != null)
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException
    {
        Playlist p = new Playlist();
        p.id = json.optString("id", null);
        p.name = json.optString("name", null);
        p.title = json.optString("title", null);
        p.description = json.optString("description", null);
        p.author = json.optString("author", null);
        p.subtitle = json.optString("subtitle", null);
        p.artwork = json.optString("artwork", null);
        // A file without audioFolder gets the asset folder, matching the field's default.
        p.audioFolder = json.optString("audioFolder", ASSET_FOLDER);
        p.ownerClassName = json.optString("ownerClassName", null);
        // valueOf throws IllegalArgumentException on an unknown name, which load turns into an
        // IOException.
        p.type = PlaylistType.valueOf(json.getString("type"));
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++)
            p.items.add(AudioItem.fromJson(array.getJSONObject(i)));
        JSONArray order = json.optJSONArray("shuffleOrder");
        // The saved order is taken as it stands; playOrder replaces it if its length does not
        // match the items.
        if (order != null)
        {
            p.shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++)
                p.shuffleOrder.add(order.getInt(i));
        }
        // Set after the items are read, so the saved index is checked against them; an index past
        // the end becomes -1.
        p.setCurrentIndex(json.optInt("currentIndex", -1));
        return p;
    }

    // ---------------------------------------------------------------------------------
    //
    // PlaylistLoader - reads and writes a playlist as JSON among the app's files
    //
    // ---------------------------------------------------------------------------------

    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Public and volatile, so another thread can set CANCELLED while load reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Wall-clock time at which the loaded file was saved. */
        public long timestamp;
        /**
         * Filled by load or by the constructor, and copied by Playlist's loader constructor.
         */
        Playlist playlist;

        public PlaylistLoader()
        {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the playlist file.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or holds no playlist
         */
        public void load(Context context, String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reading stops early once the state is CANCELLED, and the partial text is then
                // dropped below.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
                text = bytes.toString("UTF-8");
            }
            catch (IOException e)
            {
                state = LoaderState.FAILED;
                throw e;
            }
            // A cancelled load returns with state CANCELLED, leaving the previous playlist and
            // timestamp unchanged.
            if (isCancelled())
                return;
            try
            {
                JSONObject json = new JSONObject(text);
                // A file must hold the savedAt and playlist keys that save writes; if either is
                // missing, a JSONException is raised.
                timestamp = json.getLong("savedAt");
                playlist = fromJson(json.getJSONObject("playlist"));
                state = LoaderState.DONE;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /** Writes the playlist with the time of saving. */
        public void save(Context context, String filename) throws IOException
        {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                // Taken before writing, so timestamp equals the stored savedAt value.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("savedAt", timestamp);
                json.put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }
    }

    // ---------------------------------------------------------------------------------
    //
    // PlaylistExpander - builds a playlist from track arrays, resolving nested playlists
    //
    // ---------------------------------------------------------------------------------

    public static class PlaylistExpander
    {
        public enum Source { RESOURCE_ARRAYS }

        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so that cancel can be called from another thread while build runs; build checks
         * it between steps.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Used as the playlist's name, and as its id when no id was given.
         */
        public String prefix;
        public Source source = Source.RESOURCE_ARRAYS;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String author;
        public String subtitle;
        public String artwork;
        private String id;
        private String title;
        /**
         * Each entry is {file, title, description, type}, the four parallel array values at one
         * index.
         */
        private final List<String[]> tracks = new ArrayList<>();

        /** An expander for the playlist of a screen, titled with the app's name. */
        public PlaylistExpander(Context context)
        {
            // No id is set here, so build takes the prefix as the id.
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /** Replaces the tracks with those of the four parallel arrays. */
        public void setTrackArrays(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            tracks.clear();
            addTracks(files, titles, descriptions, trackTypes);
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // The files array sets the count, and entries missing from shorter parallel arrays
            // become "". Example: 3 files and 2 titles give the third track the title "".
            for (int i = 0; i < files.length; i++)
                tracks.add(new String[]{files[i], i < titles.length ? titles[i] : "",
                                        i < descriptions.length ? descriptions[i] : "",
                                        i < trackTypes.length ? trackTypes[i] : ""});
            return this;
        }

        public void cancel()
        {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Builds the playlist: each entry that is a playlist of its own is fetched and replaced by
         * the tracks it lists, the others become one track each.
         *
         * @return the playlist, or null when cancelled or a nested playlist could not be read
         */
        public Playlist build()
        {
            // An expander cancelled before it starts returns null and stays CANCELLED.
            if (isCancelled())
                return null;
            state = ExpanderState.RUNNING;
            Playlist p = new Playlist();
            p.id = id != null ? id : prefix;
            p.name = prefix;
            p.title = title;
            p.description = description;
            p.author = author;
            p.subtitle = subtitle;
            p.artwork = artwork;
            p.type = type;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            for (String[] track : tracks)
            {
                // track[3] is the type; any source other than PLAYLIST becomes one AudioItem built
                // from the file, title and description.
                AudioItem.Source itemSource = AudioItem.Source.fromType(track[3]);
                if (itemSource != AudioItem.Source.PLAYLIST)
                {
                    p.items.add(new AudioItem(track[0], track[1], track[2], itemSource));
                    continue;
                }
                try
                {
                    // Does network I/O on the calling thread, so build must not be called on the
                    // main thread.
                    p.items.addAll(fetchPlaylist(track[0]));
                }
                catch (IOException e)
                {
                    android.util.Log.w("Playlist", e);
                    // A cancel during the fetch keeps state CANCELLED rather than FAILED, so
                    // callers can tell the two apart.
                    if (!isCancelled())
                        state = ExpanderState.FAILED;
                    return null;
                }
                // Checked after each nested playlist, since a cancel mid-fetch ends reading early
                // and leaves a partial list.
                if (isCancelled())
                    return null;
            }
            // Shuffled only after all entries are expanded, so the order covers every track.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                p.shuffle();
            state = ExpanderState.DONE;
            return p;
        }

        private List<AudioItem> fetchPlaylist(String url) throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            // Ten-second connect and read timeouts bound how long one nested playlist can block
            // build.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
                {
                    // Stops reading once cancelled; build then discards the partial result.
                    for (String line; (line = reader.readLine()) != null && !isCancelled(); )
                        text.append(line).append('\n');
                }
                // The fetched URL serves as the base for relative entries.
                return parsePlaylist(new URL(url), text.toString());
            }
            finally
            {
                connection.disconnect();
            }
        }

        /** The tracks of an M3U or PLS playlist, with relative entries resolved against its URL. */
        static List<AudioItem> parsePlaylist(URL base, String text) throws IOException
        {
            List<AudioItem> result = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String pendingTitle = null;
            List<String> plsTitles = new ArrayList<>();
            for (String line; (line = reader.readLine()) != null; )
            {
                line = line.trim();
                // Skips blank lines, PLS section headers such as [playlist], and the M3U header.
                if (line.isEmpty() || line.startsWith("[") || line.equals("#EXTM3U"))
                    continue;
                if (line.startsWith("#EXTINF:"))
                {
                    // The title is the text after the first comma, e.g. "#EXTINF:123,Artist -
                    // Song" gives "Artist - Song", and it applies to the next URL line only.
                    int comma = line.indexOf(',');
                    pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                }
                else if (line.startsWith("#"))
                    continue;
                else if (line.matches("(?i)File\\d+=.*"))
                    result.add(new AudioItem(new URL(base, line.substring(line.indexOf('=') + 1).trim()).toString(), null, "", AudioItem.Source.FILE));
                else if (line.matches("(?i)Title\\d+=.*"))
                    plsTitles.add(line);
                // PLS's other key=value lines (LengthN, NumberOfEntries, Version) are no tracks; an
                // M3U URL with a query string is one.
                else if (!line.matches("[A-Za-z]+\\d*=.*"))
                {
                    // Relative entries resolve against the playlist URL, so song.mp3 in a playlist
                    // at .../a/list.m3u becomes .../a/song.mp3; the pending title is used up here.
                    result.add(new AudioItem(new URL(base, line).toString(), pendingTitle, "", AudioItem.Source.FILE));
                    pendingTitle = null;
                }
            }
            // PLS titles are applied only after every File line is read, since a Title line may
            // come before its File line.
            for (String titleLine : plsTitles)
            {
                // Parses the number between "Title" and "=": "Title2=Foo" gives index 1, the
                // second File line read, whatever that line's own number; titles past the last
                // track are ignored.
                int index = Integer.parseInt(titleLine.substring(5, titleLine.indexOf('='))) - 1;
                if (index >= 0 && index < result.size())
                    result.get(index).title = titleLine.substring(titleLine.indexOf('=') + 1).trim();
            }
            return result;
        }
    }
}
