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
        // Here no track info is available: artist, album, year and shoutcast are always blank, and
        // only title and description come from the item.
        Audio554685.resetTrackInfo(activity);

        Audio554685.prepareTrackInfoDialog(activity);

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        Audio554685.prepareTrackInfoFields(activity);

        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
