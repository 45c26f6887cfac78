package com.obdeno.badbunny.ozuna;

final class Audio554688$16 implements MetadataFetchTask.Listener {

	private final AudioItem item;
	private final Audio554688 owner;

	Audio554688$16(Audio554688 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadataFetched(TrackMetadata meta) {
		owner.handleTrackMetadata(item, meta);
	}

	@Override
	public void onMetadataError(String html, int reqState) {
		// Only states -3 and -1 record the html. Other states leave lastBadHtml as it was.
		if (reqState == -3
			|| reqState == -1) {
			owner.lastBadHtml = html;
		}
	}
}
