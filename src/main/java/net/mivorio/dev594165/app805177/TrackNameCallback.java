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
	public final void onNameResult(String htmlPage, int stopReason)
	{
		// Only stop reasons -3 and -1 keep the page. Other results leave lastBadHtml unchanged.
		if ((stopReason == -3) || (stopReason == -1))
		{
			outer.lastBadHtml = htmlPage;
		}
	}
	
	@Override
	public final void onTrackInfoReady(SearchResult result)
	{
		outer.showTrackInfo(item, result);
	}
}
