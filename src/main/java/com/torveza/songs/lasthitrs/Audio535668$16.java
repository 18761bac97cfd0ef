package com.torveza.songs.lasthitrs;

final class Audio535668$16 implements TrackLookup.TrackListener {

	final Audio535668 outer;
	final AudioItem item;

	Audio535668$16(final Audio535668 this$0, final AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackResult(final TrackResult result) {
		// The result is passed to the outer activity together with the item this lookup was
		// started for.
		Audio535668.access$3300(this.outer, this.item, result);
	}

	@Override
	public final void onTrackError(final String errorMessage, final int errorCode) {
		// Only codes -1 and -3 store the message on the activity; every other error code is
		// dropped without notice.
		switch (errorCode) {
		case (-1):
		case (-3): {
			outer.trackErrorMessage = errorMessage;
			break;
		}
		}
	}
}
