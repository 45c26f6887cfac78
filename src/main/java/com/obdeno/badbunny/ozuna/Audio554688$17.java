package com.obdeno.badbunny.ozuna;

final class Audio554688$17 implements InfoListener {

	private final AudioItem item;
	private final Audio554688 owner;

	Audio554688$17(Audio554688 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.removeCurrentTrackInfo();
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
		// Runs after every field is set, so the save string matches what the dialog shows.
		owner.buildTrackInfoSaveString();
		owner.showingTrackInfo = true;
		owner.saveDialogState();
		owner.showDialog(2);
	}
}
