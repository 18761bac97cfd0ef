package com.torveza.songs.lasthitrs;

final class Audio535668$18 implements Runnable {

	final Audio535668 outer;
	final AudioItem item;

	Audio535668$18(final Audio535668 this$0, final AudioItem item) {
		this.outer = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio535668.access$5300(outer);
		// Unlike the info callback, access$5500 runs here before the fields are filled rather than
		// after access$5100.
		Audio535668.access$5500(outer);
		outer.infoItemTitle = item.title;
		outer.infoTrackName = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoExtra = "";
		outer.infoItemDescription = item.description;
		Audio535668.access$5100(outer);
		outer.infoDialogPending = true;
		outer.showDialog(2);
	}
}
