package net.mivorio.dev594165.app805177;

final class Audio323599$18 implements Runnable {
	final Audio323599 audio;
	final AudioItem item;

	Audio323599$18(Audio323599 paramAudio, AudioItem paramAudioItem) {
		audio = paramAudio;
		item = paramAudioItem;
	};
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.resetTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
