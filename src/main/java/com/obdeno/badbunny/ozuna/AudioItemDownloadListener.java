package com.obdeno.badbunny.ozuna;

final class AudioItemDownloadListener implements MetadataFetchTask.Listener {
    final AudioItem item;

    final Audio554685 activity;

    AudioItemDownloadListener(Audio554685 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata tm) {
        activity.showTrackInfo(item, tm);
    }

    @Override
    public final void onMetadataError(String html, int errorCode) {
        // Only codes -1 and -3 keep the returned HTML on the activity; every other code is ignored
        // and leaves lastHtml unchanged.
        switch (errorCode)
        {
        case -1:
        case -3:
            activity.lastHtml = html;
            break;

        default:
            break;
        }
    }
}
