/*
 * A Runnable for when track info cannot be fetched: run removes the screen's loading-info dialog
 * and shows a long toast saying so.
 */
package net.mivorio.dev594165.app805177;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
	final Audio323599 audio;

	TrackInfoUnavailableRunnable(Audio323599 audio) {
		this.audio = audio;
	};
	
	@Override
	public final void run() {
		audio.removeDialog(Audio323599.LOAD_INFO_DIALOG_ID);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
