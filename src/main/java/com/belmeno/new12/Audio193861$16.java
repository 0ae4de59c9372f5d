/*
 * Relays track-info results for one AudioItem back to its Audio193861 owner. A media result is
 * forwarded with the item through access$3000, while error codes are screened.
 */
package com.belmeno.new12;

final class Audio193861$16 implements TrackInfoLoader.ProgressListener {
    final Audio193861 owner;
    final AudioItem item;

    Audio193861$16(Audio193861 p0, AudioItem p1) {
        this.owner = p0;
        this.item = p1; 
    }

    @Override // com.belmeno.new12.TrackInfoLoader.ProgressListener
    final public void onMediaResult(TrackInfo info) {
        Audio193861.access$3000(this.owner, this.item, info);
    }

    @Override // com.belmeno.new12.TrackInfoLoader.ProgressListener
    final public void onErrorCode(String filename, int error) {
        // Only codes -3 and -1 record the failing filename in owner.lastBadHtml. Every other code
        // is dropped with no effect.
        switch (error) {
            case -3:
            case -1:
                this.owner.lastBadHtml = filename;
                break;
        }
    }
}
