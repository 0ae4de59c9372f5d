/*
 * Listener that fills the owner's track-info fields from a TrackInfo result and opens dialog 2. It
 * first dismisses dialog 3 and resets the fields. The title and description always come from the
 * item, and shoutcast is always empty.
 */
package com.belmeno.new12;

final class Audio193858_InfoListener
implements TrackInfoListener
{
    final Audio193858 owner;
    final AudioItem item;

    Audio193858_InfoListener(Audio193858 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackInfo does not abort the flow: artist, album and year become empty strings,
        // and the dialog still opens with the item's title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
