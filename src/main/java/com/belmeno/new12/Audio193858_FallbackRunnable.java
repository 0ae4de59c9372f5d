/*
 * Runnable that opens the owner's track-info dialog using only the item's title and description.
 * It dismisses dialog 3, resets the owner's fields and sets artist, album, year and shoutcast to
 * empty strings. It then sets showingTrackInfo, prepares the dialog and shows dialog 2.
 */
package com.belmeno.new12;

final class Audio193858_FallbackRunnable
implements Runnable
{
    final Audio193858 owner;
    final AudioItem item;

    Audio193858_FallbackRunnable(Audio193858 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
