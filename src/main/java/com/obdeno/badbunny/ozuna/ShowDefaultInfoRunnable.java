package com.obdeno.badbunny.ozuna;

final class ShowDefaultInfoRunnable implements Runnable {

    ShowDefaultInfoRunnable(Audio591698 activity,
        AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.setupOptionsMenu();
        activity.startTrackPlaybackPositionChecker();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showTrackProgress();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    private final Audio591698 activity;
    private final AudioItem item;
}
