package net.mivorio.dev594165.app805177;

final class Audio323599$17 implements TrackInfoListener {
	final Audio323599 audio;
	final AudioItem item;

	Audio323599$17(Audio323599 paramAudio, AudioItem paramAudioItem) {
		audio = paramAudio;
		item = paramAudioItem;
	};
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for a track lookup.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfo();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoDialog();
		audio.showDialog(2);
	}
}
