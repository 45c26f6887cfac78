package com.obdeno.badbunny.ozuna;

final class Audio554689$18 implements Runnable {
	final Audio554689 owner;
	final AudioItem item;

	Audio554689$18(Audio554689 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Same result as a null TrackInfo in Audio554689$17: only title and description come from the
	 * item, and the other fields are cleared.
	 */
	@Override
	final public void run() {
		owner.removeDialog(3);
		Audio554689.access$5300(owner);
		Audio554689.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio554689.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
