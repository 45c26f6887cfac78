/*
 * Clears the Audio554688 screen's task and pending item, sets its info fields from the item,
 * resets the scroll and replaces dialog 3 with dialog 2.
 */
package com.obdeno.badbunny.ozuna;

final class Audio554688_ShowDefaultInfoRunnable implements Runnable {

	private final AudioItem item;
	private final Audio554688 owner;

	Audio554688_ShowDefaultInfoRunnable(Audio554688 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		// Fallback when no info is available: the same fields as the info listener, with artist,
		// album and year empty.
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearPendingItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		// The shoutcast text stays blank as well, since no stream was queried.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
