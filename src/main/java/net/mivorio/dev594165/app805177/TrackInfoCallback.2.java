package net.mivorio.dev594165.app805177;

final class TrackInfoCallback implements TrackInfoListener
{
	TrackInfoCallback(Audio323601 audio323601, AudioItem audioItem)
	{
		super();
		outer = audio323601;
		item = audioItem;
	}

	final AudioItem item;
	final Audio323601 outer;

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		outer.removeDialog(3);

		Audio323601.access$5400(outer);
		outer.trackInfoTitle = item.c;

		// Without a result, artist, album and year are cleared so a previous track's values are
		// not shown in dialog 2.
		if (result != null)
		{
			outer.trackInfoArtist      = result.c;
			outer.trackInfoAlbum       = result.d;
			outer.trackInfoYear        = result.e;
		}
		else
		{
			outer.trackInfoArtist      = "";
			outer.trackInfoAlbum       = "";
			outer.trackInfoYear        = "";
		}

		outer.trackInfoShoutcast   = "";
		outer.trackInfoDescription = item.d;
		Audio323601.access$5100(outer);

		// The flag is set before dialog 2 is requested.
		outer.showingTrackInfo = true;
		Audio323601.access$5600(outer);
		outer.showDialog(2);
	}
}
