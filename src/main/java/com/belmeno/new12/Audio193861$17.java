/*
 * Callback that fills the owner's track-info fields for one AudioItem, removes dialog 3 and
 * requests dialog 2. Title and description always come from the item. Artist, album and year come
 * from the metadata, or become empty strings when it is null, and the shoutcast field is always
 * cleared.
 */
package com.belmeno.new12;

final class Audio193861$17 implements InfoCallback {
    final Audio193861 owner;
    final AudioItem item;

    Audio193861$17(Audio193861 p0, AudioItem p1) {
        this.owner = p0;
        this.item = p1; 
    }

    @Override // com.belmeno.new12.InfoCallback
    final public void onTrackInfo(TrackMetadata info) {
        this.owner.removeDialog(3);
        Audio193861.access$5000(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio193861.access$4800(this.owner);
        // All fields are assigned before showDialog(2) is requested.
        this.owner.showingTrackInfo = true;
        Audio193861.access$5200(this.owner);
        this.owner.showDialog(2);
    }
}
