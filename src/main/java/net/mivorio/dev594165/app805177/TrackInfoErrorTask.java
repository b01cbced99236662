/*
 * A Runnable that removes the track-info dialog from the given Audio323601 and shows a long toast
 * saying the track info could not be obtained.
 */
package net.mivorio.dev594165.app805177;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	TrackInfoErrorTask(Audio323601 audio323601)
	{
		super();
		outer = audio323601;
	}

	final Audio323601 outer;

	@Override
	public final void run()
	{
		outer.removeDialog(Audio323601.DIALOG_GET_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
