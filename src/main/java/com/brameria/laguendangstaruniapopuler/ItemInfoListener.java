package com.brameria.laguendangstaruniapopuler;

final class ItemInfoListener implements ItemInfoCallback {
	// === Fields holding the incoming ctor params
	final Audio360556 owner;
	final AudioItem   item;
	
	ItemInfoListener(final Audio360556 owner, final AudioItem item) {
        this.owner = owner;
        this.item  = item;
	}
			
	@Override
	public final void onItemInfo(TrackDetails trackDetails) {
		// Dismisses dialog 3 before the fields are filled and dialog 2 is shown.
		this.owner.removeDialog(3);
		Audio360556.resetTrackInfoViews(this.owner);
		
		// === Set the text views in the dialog with the collected info.
		this.owner.trackInfoTitle = this.item.title;  // === Title is always from the item
		if(trackDetails != null) {
			this.owner.trackInfoArtist = trackDetails.artist;
			this.owner.trackInfoAlbum  = trackDetails.album;
			this.owner.trackInfoYear   = trackDetails.year;
		} else {
			// Without details, artist, album and year become empty strings, never null.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum  = "";
			this.owner.trackInfoYear   = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description; // === Description is always from the item
		
		// Runs after the fields are set, so the refresh shows the new values.
		Audio360556.updateToolbarColors(this.owner);
		this.owner.showingTrackInfo = true;
		Audio360556.refreshTrackInfoView(this.owner);
		this.owner.showDialog(2);
	}
}
