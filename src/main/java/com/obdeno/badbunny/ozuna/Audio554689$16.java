package com.obdeno.badbunny.ozuna;

final class Audio554689$16 implements MetadataFetchTask.Listener {
	final Audio554689 owner;
	final AudioItem item;

	Audio554689$16(Audio554689 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(TrackMetadata metadata) {
		Audio554689.access$3300(owner, item, metadata);
	}

	@Override
	public final void onMetadataError(String substring, int bufferCursorPosition) {
		// Only cursor positions -3 and -1 keep the offending substring in lastBadHtml; other parse
		// errors are dropped.
		if ((bufferCursorPosition == -3) || (bufferCursorPosition == -1)) {
			owner.lastBadHtml = substring;
		}
	}
}
