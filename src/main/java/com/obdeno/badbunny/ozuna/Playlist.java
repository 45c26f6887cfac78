package com.obdeno.badbunny.ozuna;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its cursor (the current index), its play order and its modes.
 * With ShuffleMode.SHUFFLE the tracks play in the order the last shuffle() gave; otherwise in
 * list order.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the playing track ended. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    public enum ExpansionType { AUTOMATIC }

    /** Names the playlist: the same playlist loaded or expanded again keeps its id. */
    public final String id;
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
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state for this list, so rows can show what plays. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    private int[] shuffled;

    public Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = new ArrayList<>(items);
    }

    /** Logs which playlist comparisons are about to run on. */
    public static void logState() {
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
        return index != -1 && index == currentIndex;
    }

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
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (same id), whatever its tracks are now. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same list order. */
    public boolean matches(Object other) {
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
        int[] order = order();
        if (order.length == 0) {
            return false;
        }
        int position = position(order);
        if (position == -1) {
            currentIndex = order[0];
            return true;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && advance == TrackAdvance.AUTOMATIC) {
            return true;
        }
        position++;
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
        int position = position(order) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.length - 1 : 0;
        }
        currentIndex = order[position];
    }

    private int[] order() {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffled != null && shuffled.length == items.size()) {
            return shuffled;
        }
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
}
