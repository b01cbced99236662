/*
 * Two listeners that turn a finished track-info lookup into the owner's track-info dialog, one for
 * Audio323600 and one for Audio323601. Each closes the pending dialog and resets the fields. It
 * takes the title and description from the item and artist, album and year from the result, then
 * shows the result dialog.
 */
package net.mivorio.dev594165.app805177;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio323600 owner;
	final AudioItem item;

	TrackInfoCallback(Audio323600 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onTrackInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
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
		// Here the dialog is prepared after the fields are filled and marked as showing.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}

final class Audio323601TrackInfoCallback implements TrackInfoListener
{
	Audio323601TrackInfoCallback(Audio323601 audio323601, AudioItem audioItem)
	{
		super();
		outer = audio323601;
		item = audioItem;
	}

	final AudioItem item;
	final Audio323601 outer;

	@Override
	public final void onTrackInfoLoaded(TrackInfo result)
	{
		outer.removeDialog(Audio323601.DIALOG_GET_TRACK_INFO);

		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;

		if (result != null)
		{
			outer.trackInfoArtist      = result.artist;
			outer.trackInfoAlbum       = result.album;
			outer.trackInfoYear        = result.year;
		}
		else
		{
			outer.trackInfoArtist      = "";
			outer.trackInfoAlbum       = "";
			outer.trackInfoYear        = "";
		}

		outer.trackInfoShoutcast   = "";
		outer.trackInfoDescription = item.description;
		outer.fillTrackInfoFields();

		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(Audio323601.DIALOG_SHOW_TRACK_INFO);
	}
}
