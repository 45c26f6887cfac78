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
        // Dialog 3 is removed and old values reset before the new fields are set.
        activity.removeDialog(3);
        Audio554685.resetTrackInfo(activity);

        activity.trackInfoTitle = item.title;
        // A null info leaves artist, album and year blank instead of showing values from an
        // earlier track.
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

        // Must run after all fields are assigned so it sees this item's values.
        Audio554685.prepareTrackInfoFields(activity);

        activity.showingTrackInfo = true;

        Audio554685.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
