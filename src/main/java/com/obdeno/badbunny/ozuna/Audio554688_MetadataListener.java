/*
 * Hands a stream metadata result for one item to the Audio554688 screen's showTrackInfo; on
 * failure codes -1 and -3 it records the address in the screen's lastFailedUrl instead.
 */
package com.obdeno.badbunny.ozuna;

final class Audio554688_MetadataListener implements MetadataFetchTask.Listener {

	private final AudioItem item;
	private final Audio554688 owner;

	Audio554688_MetadataListener(Audio554688 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadataFetched(TrackMetadata meta) {
		owner.showTrackInfo(item, meta);
	}

	@Override
	public void onMetadataError(String url, int code) {
		// Codes: -1 the server answered with an HTTP error, -2 it could not be reached, -3 it
		// answered something that is no status page. Only -1 and -3 keep the URL in lastFailedUrl.
		if (code == -3
			|| code == -1) {
			owner.lastFailedUrl = url;
		}
	}
}
