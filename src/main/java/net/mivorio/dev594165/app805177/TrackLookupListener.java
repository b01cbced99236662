/*
 * Receives the results of an HTML track lookup for one item. A found result goes to the owner's
 * showTrackInfo. For two failure codes, the given URL is stored as the owner's lastBadHtml.
 */
package net.mivorio.dev594165.app805177;

final class TrackLookupListener implements HtmlTrackInfoTask.NameResultListener {
	final Audio323600 owner;
	final AudioItem item;

	TrackLookupListener(Audio323600 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onNameResult(String url, int errorCode) {
		// Only codes -3 and -1 keep the stream's URL; other errors are ignored.
		if ((errorCode == HtmlTrackInfoTask.NO_FIGURES) || 
			(errorCode == HtmlTrackInfoTask.NO_PAGE)) {
			owner.lastBadHtml = url;
		}
	}
	@Override public final void onTrackInfoReady(SearchResult result) {
		owner.showTrackInfo(item, result);
	}
}
