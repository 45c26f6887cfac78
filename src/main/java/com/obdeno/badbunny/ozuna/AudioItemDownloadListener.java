package com.obdeno.badbunny.ozuna;

final class AudioItemDownloadListener implements MetadataFetchTask.Listener {
    final AudioItem item;

    final Audio554685 activity;

    AudioItemDownloadListener(Audio554685 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onMetadataError(String url, int code) {
        // -1: the server answered with an HTTP error, -2: it could not be reached, -3: it answered
        // something that is no status page. Only -1 and -3 keep the URL on the activity.
        switch (code)
        {
        case -1:
        case -3:
            activity.lastFailedUrl = url;
            break;

        default:
            break;
        }
    }
}
