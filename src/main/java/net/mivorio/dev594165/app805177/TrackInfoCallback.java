package net.mivorio.dev594165.app805177;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio323600 owner;
	final AudioItem item;

	TrackInfoCallback(Audio323600 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is closed before dialog 2 opens with the fresh values.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// With no info, the fields are blanked so values from an earlier track are not shown.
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
		owner.fillTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
