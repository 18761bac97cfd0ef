package com.torveza.songs.lasthitrs;

import android.widget.Toast;

final class Audio535668$19 implements Runnable {

	final Audio535668 outer;

	Audio535668$19(final Audio535668 this$0) {
		this.outer = this$0;
	}

	@Override
	public final void run() {
		// The dialog is dismissed first so the failure toast is not hidden behind it.
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
