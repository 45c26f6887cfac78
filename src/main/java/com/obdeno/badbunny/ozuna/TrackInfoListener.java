/*
 * Fills the activity's track-info fields when a lookup result arrives, then opens the track-info
 * dialog. The title and description always come from the item, while the artist, album and year
 * come from the result.
 */
package com.obdeno.badbunny.ozuna;

final class TrackInfoListener implements InfoListener {

    TrackInfoListener(Audio591698 activity,
        AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Audio591698.DIALOG_PENDING_TRACK_INFO);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the artist, album and year left blank.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.clearPendingItem();
        activity.showDialog(Audio591698.DIALOG_TRACK_INFO);
    }

    private final Audio591698 activity;
    private final AudioItem item;
}
