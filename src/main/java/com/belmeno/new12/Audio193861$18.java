/*
 * Runnable that presents track info for one AudioItem with no metadata. It removes dialog 3, takes
 * title and description from the item, blanks artist, album, year and shoutcast, and requests
 * dialog 2.
 */
package com.belmeno.new12;

final class Audio193861$18 implements Runnable {
    final Audio193861 owner;
    final AudioItem item;

    Audio193861$18(Audio193861 p0, AudioItem p1) {
        this.owner = p0;
        this.item = p1; 
    }

    @Override
    final public void run() {
        this.owner.removeDialog(3);
        Audio193861.access$5000(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio193861.access$4800(this.owner);
        this.owner.showingTrackInfo = true;
        Audio193861.access$5200(this.owner);
        this.owner.showDialog(2);
    }
}
