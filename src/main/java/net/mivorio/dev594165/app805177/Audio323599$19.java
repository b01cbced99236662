package net.mivorio.dev594165.app805177;

import android.widget.Toast;

final class Audio323599$19 implements Runnable {
	final Audio323599 audio;

	Audio323599$19(Audio323599 paramAudio) {
		audio = paramAudio;
	};
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
