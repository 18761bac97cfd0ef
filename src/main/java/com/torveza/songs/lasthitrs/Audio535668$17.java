package com.torveza.songs.lasthitrs;

final class Audio535668$17 implements InfoCallback {

	final Audio535668 outer;
	final AudioItem item;

	Audio535668$17(final Audio535668 this$0, final AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}

	@Override
	public final void onInfo(final TrackInfo track) {
		// Dialog 3 is dismissed before dialog 2 opens, whether or not the lookup returned a track.
		outer.removeDialog(3);
		Audio535668.access$5300(outer);
		if (track != null) {
			outer.infoItemTitle = item.title;
			outer.infoTrackName = track.name;
			outer.infoArtist = track.artist;
			outer.infoAlbum = track.album;
			// The extra field is always cleared, so an earlier lookup never leaves text in the
			// dialog.
			outer.infoExtra = "";
			outer.infoItemDescription = item.description;
			Audio535668.access$5100(outer);
			outer.infoDialogPending = true;
			Audio535668.access$5500(outer);
			outer.showDialog(2);
		} else {
			outer.infoItemTitle = item.title;
			outer.infoTrackName = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoExtra = "";
			outer.infoItemDescription = item.description;
			Audio535668.access$5100(outer);
			outer.infoDialogPending = true;
			Audio535668.access$5500(outer);
			outer.showDialog(2);
		}
	}
}
