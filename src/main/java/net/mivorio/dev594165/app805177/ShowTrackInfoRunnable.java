/*
 * Shows an item's own title and description in the owner's track-info dialog, with artist, album,
 * year and shoutcast blanked. Dialog 3 is removed before dialog 2 is shown.
 */
package net.mivorio.dev594165.app805177;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio323600 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio323600 owner, AudioItem audio) {
		this.owner = owner;
		item = audio;
	}
	
	@Override public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
