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
     * Only codes -3 and -1 store the HTML on the activity. Every other code is ignored.
     */
    @Override
    public final void onMetadataError(String html, int statusCode) {
        switch (statusCode) {
        case -3:
            // fall through
        case -1:
            activity.lastHtml = html;
            break;
        }
    }

    private final Audio591698 activity;
    private final AudioItem item;
}
