/*
 * Takes fetched track info for an item and fills the activity's track-info fields, then swaps
 * dialog 3 for dialog 2. Title and description come from the item, shoutcast is emptied, and a
 * null info leaves artist, album and year as empty strings.
 */
package com.obdeno.badbunny.ozuna;

final class AudioItemLoadedCallback implements InfoListener {
    final AudioItem item;

    final Audio554685 activity;

    AudioItemLoadedCallback(Audio554685 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed and the finished task cleared before the new fields are set.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();

        activity.trackInfoTitle = item.title;
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        // The new track's text opens at its top.
        activity.resetTrackInfoScroll();

        // The flag is set and the pending item cleared before dialog 2 is shown.
        activity.showingTrackInfo = true;

        activity.clearPendingItem();
        activity.showDialog(2);
    }
}
