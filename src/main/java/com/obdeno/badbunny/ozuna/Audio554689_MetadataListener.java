/*
 * Carries one item to a metadata fetch and relays the result to the owner: fetched metadata goes
 * to showTrackInfo with the item, and a failure may record the URL in the owner's lastFailedUrl.
 */
package com.obdeno.badbunny.ozuna;

final class Audio554689_MetadataListener implements MetadataFetchTask.Listener {
	final Audio554689 owner;
	final AudioItem item;

	Audio554689_MetadataListener(Audio554689 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onMetadataError(String url, int code) {
		// Only an HTTP error (-1) or an answer that is no status page (-3) keeps the URL in
		// lastFailedUrl; an unreachable server (-2) is tried again next time.
		if ((code == -3) || (code == -1)) {
			owner.lastFailedUrl = url;
		}
	}
}
