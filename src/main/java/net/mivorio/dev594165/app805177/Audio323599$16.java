package net.mivorio.dev594165.app805177;

/**
 * Listener for a track-name lookup bound to one AudioItem.
 */
final class Audio323599$16 implements HtmlTrackInfoTask.NameResultListener {
	final Audio323599 audio;
	final AudioItem item;

	Audio323599$16(Audio323599 paramAudio, AudioItem paramAudioItem) {
		audio = paramAudio;
		item = paramAudioItem;
	};
	
	@Override
	public final void onNameResult(String htmlResult, int type) {
		// Only result types -3 and -1 store the HTML, and every other type is ignored.
		if ((type != -3) && (type != -1))
			return;
		
		audio.lastBadHtml = htmlResult;
	}

	@Override
	public final void onSearchResult(SearchResult result) {
		// The item is passed back so the activity knows which track the search result belongs to.
		audio.onTrackSearchResult(item, result);
	}
}
