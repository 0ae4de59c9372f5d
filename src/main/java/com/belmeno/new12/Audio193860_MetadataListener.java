/*
 * Passes track metadata for the item to the owner's applyTrackMetadata. For errors with code -1 or
 * -3 it stores the message in the owner's lastBadHtml. Every other error code is ignored.
 */
package com.belmeno.new12;

final class Audio193860_MetadataListener
implements TrackInfoLoader.ProgressListener
{
    final Audio193860 owner;
    final AudioItem item;

    Audio193860_MetadataListener(Audio193860 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata meta)
    {
        owner.applyTrackMetadata(this.item, meta);
    }

    @Override
    public final void onError(String errMsg, int errCode)
    {
        switch (errCode) {
            case -3:
            case -1:
                owner.lastBadHtml = errMsg;
                break;
        }
    }
}
