package com.obdeno.badbunny.ozuna;

final class Audio554689$17 implements InfoListener {
	final Audio554689 owner;
	final AudioItem item;

	Audio554689$17(Audio554689 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. Without info, artist, album and year become
	 * empty strings, never null, and the shoutcast field is always cleared.
	 */
	@Override
	final public void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audio554689.access$5300(owner);
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio554689.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio554689.access$5500(owner);
		owner.showDialog(2);
	}
}
