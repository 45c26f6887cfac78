/*
 * Holds an ordered list of AudioItems with a cursor and repeat and shuffle modes. advance and
 * previous move the cursor for the player, following list order or the last shuffle. Expander
 * turns a screen's resource arrays into a Playlist, reading .m3u lists from assets or over HTTP,
 * and FileStore saves and loads a playlist as JSON in the app's files folder. Every cursor move
 * goes through order() and position(), so it respects the current shuffle, and the cursor only
 * ever holds -1 or a valid index.
 */
package com.obdeno.badbunny.ozuna;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks with its cursor (the current index), its play order and its modes.
 * With ShuffleMode.SHUFFLE the tracks play in the order the last shuffle() gave; otherwise in
 * list order.
 *
 * A screen's playlist comes from its four resource arrays: track files, titles, descriptions and
 * track types. A track type is the name of an AudioItem.Type: ASSET (a file shipped under
 * assets/FOLDER/), FILE (an http(s) URL or a local path) or LIVE_STREAM (a stream's URL).
 * A screen's playlist id is "FOLDER/playlist_N" (e.g. "Audio554681/playlist_0"):
 * folder, the asset folder its ASSET tracks are relative to, is the part before the slash.
 * A track file ending in ".m3u" is a list of tracks: expanding the playlist replaces it with the
 * tracks it lists (an #EXTINF line's text after the comma titles the next track), which take its
 * type and description. An ASSET list names files of the same folder; a remote list names URLs,
 * relative ones resolved against the list's own URL.
 */
public class Playlist {

    /**
     * ONE_TRACK repeats a track that ends and keeps the cursor past the last track; ALL_TRACKS
     * wraps in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the playing track ended. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    public enum ExpansionType { AUTOMATIC }

    /** Names the playlist: the same playlist loaded or expanded again keeps its id. */
    public final String id;
    /**
     * Expander.build sets it from the name it was given; FileStore reads it from the file.
     */
    public String name;
    /** Class name of the screen that shows this playlist. */
    public String ownerName;
    /** Asset folder that asset tracks are relative to; null or "" for none. */
    public String folder;
    /** Descriptive fields the playlist file keeps. */
    public String creator;
    public String annotation;
    public String info;
    public String image;
    /**
     * Read by advance and previous; the service's setRepeatMode changes it in place.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state for this list, so rows can show what plays. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Nothing here adds or removes tracks after construction, so indexes stay valid for the list's
     * life.
     */
    private final List<AudioItem> items;
    /**
     * -1 until a track is chosen; after that only valid indexes are stored.
     */
    private int currentIndex = -1;
    /**
     * The last shuffle's permutation of list indexes; null until shuffle() first runs.
     */
    private int[] shuffled;

    public Playlist(String id, List<AudioItem> items) {
        this.id = id;
        // Copies the list, so later changes to the caller's list can't shift indexes here.
        this.items = new ArrayList<>(items);
    }

    /** Logs which playlist comparisons are about to run on. */
    public static void logState() {
        // Writes only a debug log line and changes nothing.
        Log.d("Playlist", "syncing playlists");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key the download cache knows the track by: its URI. */
    public String getItemKey(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, so an unset cursor matches no index.
        return index != -1 && index == currentIndex;
    }

    /**
     * Returns the first track that isSameAs the given one, so with duplicates only the first is
     * found.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact URI match; the first of any duplicates wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id), whatever its tracks are now. */
    public boolean isSamePlaylist(Playlist other) {
        // Playlists with null ids never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same list order. */
    public boolean matches(Object other) {
        // The same object matches at once, even without an id.
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
            return false;
        }
        Playlist p = (Playlist) other;
        if (p.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(p.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when both play the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares play orders, so a shuffled list and an unshuffled copy match only if the tracks
        // line up position by position.
        if (other == null || other.size() != size()) {
            return false;
        }
        int[] mine = order();
        int[] theirs = other.order();
        for (int i = 0; i < mine.length; i++) {
            if (!items.get(mine[i]).isSameAs(other.items.get(theirs[i]))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order, used while shuffleMode is SHUFFLE. */
    public void shuffle() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            list.add(i);
        }
        // Uses Collections.shuffle's default random source, so each call gives a new order that
        // can't be repeated.
        Collections.shuffle(list);
        shuffled = new int[list.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = list.get(i);
        }
    }

    /**
     * Moves the cursor to the track that plays next. Past the last track OFF has none (false),
     * ALL_TRACKS wraps and ONE_TRACK stays; ONE_TRACK also stays when a track ends by itself.
     */
    public boolean advance(TrackAdvance advance) {
        // advance and previous work on positions within the play order, then map back to list
        // indexes.
        int[] order = order();
        if (order.length == 0) {
            return false;
        }
        int position = position(order);
        // A cursor not in the order, e.g. -1, starts at the order's first entry, which under
        // SHUFFLE may be any index.
        if (position == -1) {
            currentIndex = order[0];
            return true;
        }
        // The finished track plays again, and the cursor doesn't move.
        if (repeatMode == RepeatMode.ONE_TRACK && advance == TrackAdvance.AUTOMATIC) {
            return true;
        }
        position++;
        // E.g. 3 tracks in list order with cursor 2: position becomes 3, the length; OFF returns
        // false, ONE_TRACK keeps 2 and ALL_TRACKS wraps to index 0.
        if (position == order.length) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return true;
            }
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /** Moves the cursor back one track; before the first, ALL_TRACKS wraps and others stay. */
    public void previous() {
        int[] order = order();
        if (order.length == 0) {
            return;
        }
        // An unset cursor gives -2 here and is handled like a move back from the first track.
        int position = position(order) - 1;
        if (position < 0) {
            // E.g. at the first of 4 tracks, ALL_TRACKS moves to position 3; OFF and ONE_TRACK
            // stay on position 0.
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.length - 1 : 0;
        }
        currentIndex = order[position];
    }

    private int[] order() {
        // Falls back to list order under SHUFFLE until shuffle() has been called.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffled != null && shuffled.length == items.size()) {
            return shuffled;
        }
        // A new identity order on each call, e.g. {0, 1, 2} for three tracks.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private int position(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /** True when a screen's arrays hold a track list (.m3u, of any type) to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Any file name ending in .m3u, in any letter case, makes the arrays expandable.
        for (String file : context.getResources().getStringArray(filesRes)) {
            if (isList(file)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isList(String file) {
        // Locale.ROOT keeps lower-casing independent of the device language.
        return file.toLowerCase(Locale.ROOT).endsWith(".m3u");
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it even when reading fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Builds a playlist from a screen's arrays (fromResources, or expand with the arrays as
     * strings), expanding its track lists; then build() makes the Playlist. A screen builds one
     * with its Context; a PlaylistManager builds one with the id and name of the playlist it
     * expands and reads asset lists through the application context the screen's expander left.
     */
    public static class Expander {
        /**
         * Static and shared by all expanders: a screen's constructor sets it, and expanders later
         * made by id and name read assets through it.
         */
        private static Context appContext;
        /**
         * PENDING until expand starts; DONE or FAILED once it ends.
         */
        private enum Step { PENDING, RUNNING, DONE, FAILED }

        /** The playlist's id. */
        public String key;
        private final String name;
        /** How the playlist refreshes: AUTOMATIC, by expanding its arrays again. */
        public ExpansionType expansionType;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public String ownerName;
        public String creator;
        public String annotation;
        public String info;
        public String image;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile, because expand can run on a worker thread while others call isRunning or
         * cancel.
         */
        private volatile Step step = Step.PENDING;
        private volatile boolean cancelled;

        public Expander(Context context) {
            this(null, null);
            // Keeps the application context rather than the screen, so the shared static field
            // never holds an activity.
            appContext = context.getApplicationContext();
        }

        public Expander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        public Expander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds the tracks, each track list replaced by the tracks it names. */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            step = Step.RUNNING;
            try {
                // A cancel stops further tracks from being added, and build then returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // types[i] must name an AudioItem.Type exactly, and all four arrays are
                    // indexed by the files array's length.
                    AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                    if (isList(files[i])) {
                        // A list row's title is not used: each listed track gets its own title,
                        // plus the row's type and description.
                        addListed(files[i], type, descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], "", "", "", type));
                    }
                }
                step = Step.DONE;
            } catch (IOException e) {
                Log.w("Playlist", "can't expand " + key, e);
                step = Step.FAILED;
            }
            return this;
        }

        private void addListed(String file, AudioItem.Type type, String description) throws IOException {
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            InputStream in;
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                // 15-second limits make a stalled server fail the expansion instead of blocking
                // it.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else if (appContext != null) {
                // Asset lists sit beside the playlist's assets; e.g. key music/playlist_0 and file
                // a.m3u open music/a.m3u.
                String folder = folder();
                in = appContext.getAssets().open(folder != null ? folder + "/" + file : file);
            } else {
                // An expander made by id and name has no context to read assets with until a
                // screen has made one.
                throw new IOException("no context to read " + file);
            }
            String title = null;
            // Lines are split on \n and then trimmed, so \r\n endings work too.
            for (String line : read(in).split("\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    // The text after the first comma is the title, e.g. "#EXTINF:123,Song" gives
                    // "Song"; with no comma the whole line becomes the title.
                    title = line.substring(line.indexOf(',') + 1).trim();
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    String uri = remote ? new URL(new URL(file), line).toString() : line;
                    // An untitled entry is titled by its own line; a title applies to one track
                    // only, hence the reset.
                    items.add(new AudioItem(uri, title != null ? title : line, description, "", "", "", type));
                    title = null;
                }
            }
        }

        private String folder() {
            // The part before the first slash, e.g. music from music/playlist_0; null with no
            // slash or a leading one.
            int slash = key != null ? key.indexOf('/') : -1;
            return slash > 0 ? key.substring(0, slash) : null;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made and not yet expanding. */
        public boolean isPending() {
            return step == Step.PENDING;
        }

        public boolean isRunning() {
            return step == Step.RUNNING;
        }

        /** The playlist, or null when its expansion failed or was cancelled. */
        public Playlist build() {
            // A FAILED or cancelled expansion gives null; otherwise a new Playlist copies the
            // collected tracks and settings.
            if (step == Step.FAILED || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(key, items);
            playlist.name = name;
            playlist.folder = folder();
            playlist.ownerName = ownerName;
            playlist.creator = creator;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.image = image;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's files folder. The managers cancel a
     * load by setting mode to CANCELLED; a failed load or save throws its IOException
     * (FileNotFoundException for a missing file) and leaves mode FAILED.
     */
    public static class FileStore {
        public enum LoaderMode { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a cancel set by a manager on another thread is seen by the thread loading
         * or saving.
         */
        public volatile LoaderMode mode = LoaderMode.IDLE;
        /** The loaded file's time of last change, in milliseconds since 1970. */
        public long lastModified;
        private final Playlist playlist;
        private String text;

        public FileStore() {
            this(null);
        }

        /** A store that saves the playlist. */
        public FileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            mode = LoaderMode.LOADING;
            File file = new File(context.getFilesDir(), fileName);
            try {
                InputStream in = new FileInputStream(file);
                // Taken after the file opens, so a missing file fails first and leaves
                // lastModified unchanged.
                lastModified = file.lastModified();
                text = read(in);
            } catch (IOException e) {
                // end keeps CANCELLED if a manager cancelled in the meantime.
                end(LoaderMode.FAILED);
                throw e;
            }
            end(LoaderMode.DONE);
        }

        /** The playlist the loaded file holds. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // A missing tracks, uri or type field, or an unknown type name, throws and is
                // turned into IOException below.
                JSONObject json = new JSONObject(text);
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // Missing optional fields become null.
                    items.add(new AudioItem(t.getString("uri"), t.optString("title", null),
                            t.optString("description", null), t.optString("album", null),
                            t.optString("artist", null), t.optString("year", null),
                            AudioItem.Type.valueOf(t.getString("type"))));
                }
                // Repeat and shuffle modes aren't stored, so a loaded playlist starts with OFF and
                // SEQUENTIAL.
                Playlist p = new Playlist(json.optString("id", null), items);
                p.name = json.optString("name", null);
                p.ownerName = json.optString("ownerName", null);
                p.folder = json.optString("folder", null);
                p.creator = json.optString("creator", null);
                p.annotation = json.optString("annotation", null);
                p.info = json.optString("info", null);
                p.image = json.optString("image", null);
                return p;
            } catch (JSONException | RuntimeException e) {
                throw new IOException("not a playlist file", e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            mode = LoaderMode.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem t = playlist.getItem(i);
                    // JSONObject.put with a null value removes the key, so null fields are left
                    // out and load back as null.
                    tracks.put(new JSONObject().put("uri", t.uri).put("title", t.title)
                            .put("description", t.description).put("album", t.album)
                            .put("artist", t.artist).put("year", t.year).put("type", t.type.name()));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("ownerName", playlist.ownerName).put("folder", playlist.folder)
                        .put("creator", playlist.creator).put("annotation", playlist.annotation)
                        .put("info", playlist.info).put("image", playlist.image).put("tracks", tracks);
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException | JSONException e) {
                end(LoaderMode.FAILED);
                // JSON errors come out as IOException, so callers catch a single type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            end(LoaderMode.DONE);
        }

        /** Ends a load or save, unless it was cancelled meanwhile. */
        private void end(LoaderMode result) {
            // A cancel made during a load or save is not overwritten by its result.
            if (mode != LoaderMode.CANCELLED) {
                mode = result;
            }
        }

        public boolean isLoading() {
            return mode == LoaderMode.LOADING;
        }

        public boolean isSaving() {
            return mode == LoaderMode.SAVING;
        }

        public boolean isCancelled() {
            return mode == LoaderMode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == LoaderMode.FAILED;
        }
    }
}
