/*
 * Takes a TrackInfo for one item on the Audio554688 screen: it clears the task, fills the info
 * fields from the tags and the item, resets the scroll, clears the pending item and shows dialog 2
 * in place of dialog 3.
 */
package com.obdeno.badbunny.ozuna;

final class Audio554688_TrackInfoListener implements InfoListener {

	private final AudioItem item;
	private final Audio554688 owner;

	Audio554688_TrackInfoListener(Audio554688 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// A null info clears artist, album and year, so no values from an earlier track remain.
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
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingItem();
		owner.showDialog(2);
	}
}
