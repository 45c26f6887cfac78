/*
 * Receives the result of a track-info lookup for one item and fills the owner's track-info fields
 * from it, taking title and description from the item and artist, album and year from the result.
 */
package com.obdeno.badbunny.ozuna;

final class Audio554689_TrackInfoListener implements InfoListener {
	final Audio554689 owner;
	final AudioItem item;

	Audio554689_TrackInfoListener(Audio554689 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * DIALOG_GET_TRACK_INFO is removed before DIALOG_TRACK_INFO is shown. Without info, artist,
	 * album and year become empty strings, never null, and the shoutcast field is always cleared.
	 */
	@Override
	final public void onTrackInfo(TrackInfo info) {
		owner.removeDialog(Audio554689.DIALOG_GET_TRACK_INFO);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			// A non-null info's fields are copied as they are, so a null field in it stays null;
			// only a null info gives empty strings.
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
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingItem();
		owner.showDialog(Audio554689.DIALOG_TRACK_INFO);
	}
}
