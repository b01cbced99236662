/*
 * A listener tied to one Audio323601 and one AudioItem: onTrackInfoReady passes the result,
 * together with that item, to showTrackInfo, and onNameResult may record a failing URL in the
 * outer object's lastBadHtml.
 */
package net.mivorio.dev594165.app805177;

final class TrackNameCallback implements HtmlTrackInfoTask.NameResultListener 
{
	TrackNameCallback(Audio323601 audio323601, AudioItem audioItem)
	{
		super();
		outer = audio323601;
		item = audioItem;
	}
	
	final AudioItem item;
	final Audio323601 outer;
	
	@Override
	public final void onNameResult(String url, int errorCode)
	{
		// Only NO_FIGURES and NO_PAGE keep the URL. Other results leave lastBadHtml unchanged.
		if ((errorCode == HtmlTrackInfoTask.NO_FIGURES) || (errorCode == HtmlTrackInfoTask.NO_PAGE))
		{
			outer.lastBadHtml = url;
		}
	}
	
	@Override
	public final void onTrackInfoReady(SearchResult result)
	{
		outer.showTrackInfo(item, result);
	}
}
