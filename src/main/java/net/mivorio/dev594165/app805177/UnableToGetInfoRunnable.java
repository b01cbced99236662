/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev594165.app805177;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Audio323600 owner;

	UnableToGetInfoRunnable(Audio323600 owner) {
		this.owner = owner;
	}
	
	@Override public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
