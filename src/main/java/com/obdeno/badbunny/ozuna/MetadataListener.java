package com.obdeno.badbunny.ozuna;

final class MetadataListener implements MetadataFetchTask.Listener {

    MetadataListener(Audio591698 activity,
        AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /**
     * -1: the server answered with an HTTP error, -2: it could not be reached, -3: it answered
     * something that is no status page. Only -1 and -3 keep the URL on the activity.
     */
    @Override
    public final void onMetadataError(String url, int code) {
        switch (code) {
        case -3:
            // fall through
        case -1:
            activity.lastFailedUrl = url;
            break;
        }
    }

    private final Audio591698 activity;
    private final AudioItem item;
}
