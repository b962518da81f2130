package com.brameria.laguendangstaruniapopuler;

final class ItemResetRunnable implements Runnable {
	// === Fields holding the incoming ctor params
	final Audio360556 owner;
	final AudioItem   item;

	ItemResetRunnable(final Audio360556 owner, final AudioItem item) {
		this.owner = owner;
		this.item  = item;
	}
			
	@Override
	public final void run() {
		// === Dismiss old dialog box
        this.owner.removeDialog(3);
        Audio360556.resetTrackInfoViews(this.owner);
    		
		// === Show only the item's own title and description, clearing
		// === artist, album, year, and shout cast
		Audio360556.refreshTrackInfoView(this.owner);
		// Same values as ItemInfoListener with null details: title and description come from the
		// item, and the rest are empty.
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum  = "";
		this.owner.trackInfoYear   = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio360556.updateToolbarColors(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
