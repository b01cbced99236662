package net.mivorio.dev594165.app805177;

final class ShowTrackDialogTask implements Runnable {
	ShowTrackDialogTask(Audio323601 audio323601, AudioItem audioItem) {
		super();
		outer = audio323601;
		item = audioItem;
	}

	final AudioItem item;
	final Audio323601 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);

		Audio323601.access$5400(outer);
		Audio323601.access$5600(outer);
		// Only title and description come from the item. The other fields are emptied so nothing
		// from an earlier track remains.
		outer.trackInfoTitle = item.c;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.d;
		Audio323601.access$5100(outer);

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
