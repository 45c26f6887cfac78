/*
 * Shows an item's track info with no fetched metadata: it closes dialog 3, clears the task and
 * pending item, and fills only title and description from the item, with the other fields empty
 * before dialog 2 opens.
 */
package com.obdeno.badbunny.ozuna;

final class AudioItemReadyRunnable implements Runnable {
    final AudioItem item;

    final Audio554685 activity;

    AudioItemReadyRunnable(Audio554685 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();

        // The pending item is cleared before the fields are set, unlike in
        // AudioItemLoadedCallback.
        activity.clearPendingItem();

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        activity.resetTrackInfoScroll();

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
