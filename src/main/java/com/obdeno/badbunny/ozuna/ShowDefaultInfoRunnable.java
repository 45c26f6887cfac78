/*
 * Shows the track-info dialog for an item using only its own title and description. It removes the
 * pending dialog, clears the activity's task and pending item, blanks the artist, album, year and
 * shoutcast fields, resets the scroll, then opens DIALOG_TRACK_INFO.
 */
package com.obdeno.badbunny.ozuna;

final class ShowDefaultInfoRunnable implements Runnable {

    ShowDefaultInfoRunnable(Audio591698 activity,
        AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio591698.DIALOG_PENDING_TRACK_INFO);
        activity.clearTrackInfoTask();
        activity.clearPendingItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio591698.DIALOG_TRACK_INFO);
    }

    private final Audio591698 activity;
    private final AudioItem item;
}
