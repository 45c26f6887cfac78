/*
 * Opens the owner's track-info dialog for one item from the item alone: the progress dialog is
 * closed, the pending task and item are dropped, the info fields are filled and the showing flag
 * is set before the dialog is asked for.
 */
package com.obdeno.badbunny.ozuna;

final class Audio554689_ShowDefaultInfoRunnable implements Runnable {
	final Audio554689 owner;
	final AudioItem item;

	Audio554689_ShowDefaultInfoRunnable(Audio554689 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Same result as a null TrackInfo in Audio554689_TrackInfoListener: only title and
	 * description come from the item, and the other fields are cleared.
	 */
	@Override
	final public void run() {
		owner.removeDialog(Audio554689.DIALOG_GET_TRACK_INFO);
		owner.clearTrackInfoTask();
		owner.clearPendingItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio554689.DIALOG_TRACK_INFO);
	}
}
