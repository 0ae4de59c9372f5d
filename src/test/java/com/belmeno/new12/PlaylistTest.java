/*
 * Tests Playlist and AudioItem under Robolectric: stepping through the list with shuffle and
 * repeat, saving and reloading it through PlaylistLoader, sending an AudioItem through a Parcel,
 * and PlaylistExpander returning null for bad input. Each test builds its own playlist from the
 * same four-track arrays through playlist(), so no state carries between tests.
 */
package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same array fills the first three arrays passed to expand, so each track's uri is its
     * file string; the two http entries point at localhost.
     */
    private static final String[] FILES = {"a.wav", "b.wav", "http://localhost:8089/c.wav", "http://localhost:8089/live"};
    /**
     * Paired with FILES by index; index 2 (remote) is expected to be cacheable and index 3 (live)
     * to have a shareable uri, while index 0 (asset) does not.
     */
    private static final String[] TYPES = {"asset", "asset", "remote", "live"};

    private static Playlist playlist() {
        return new Playlist.PlaylistExpander("Audio1/list", "List").expand(FILES, FILES, FILES, TYPES).build();
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndLeavesPositionsAlone() {
        Playlist playlist = playlist();
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // next returns false once the shuffled order is used up; the set must end with four
        // distinct indices, so no track repeats or is skipped.
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(4, played.size());
        // Shuffling must change only the play order, never what getItem returns for an index.
        for (int i = 0; i < FILES.length; i++) {
            assertEquals(FILES[i], playlist.getItem(i).uri);
        }
        // An index past the end gives null rather than throwing.
        assertNull(playlist.getItem(4));
    }

    @Test
    public void repeatAtTheEnds() {
        Playlist playlist = playlist();
        playlist.setCurrentIndex(3);
        // At the last index with repeat off, a manual next fails and leaves the position at 3.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, next wraps from 3 to 0 and previous wraps back from 0 to 3.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void savedPlaylistComesBackWhole() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = playlist();
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        playlist.setCurrentIndex(2);
        new Playlist.PlaylistLoader(playlist).save(context, "t.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A new, empty loader reads the file that the first loader saved, so the check covers a
        // full save and load.
        loader.load(context, "t.json");
        Playlist loaded = loader.getPlaylist(context);

        // Both the tracks and the shuffled order must survive the save.
        assertTrue(loaded.isSamePlaylist(playlist) && loaded.hasSameOrder(playlist));
        assertEquals("Audio1/list", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertEquals(2, loaded.getCurrentIndex());
        for (int i = 0; i < FILES.length; i++) {
            assertTrue(loaded.getItem(i).isSameTrack(playlist.getItem(i)));
        }
        assertTrue(loaded.getItem(2).isCacheable() && loaded.getItem(3).hasShareableUri() && !loaded.getItem(0).hasShareableUri());
    }

    @Test
    public void itemTravelsInAParcelAndDiffersFromEmpty() {
        AudioItem item = playlist().getItem(3);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel; without this, createFromParcel would start reading at the end of the
        // written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy) && copy.type.isLiveStream());
        // Comparing with the empty item or with null, from either side, must give false.
        assertFalse(item.isSameTrack(AudioItem.empty()) || item.isSameTrack(null) || AudioItem.areSame(null, item));
    }

    @Test
    public void expanderFailsOnArraysOfUnequalLengthOrUnknownType() {
        String[] three = {"a", "b", "c"};
        // The third array has 3 entries against 4, so build gives null.
        assertNull(new Playlist.PlaylistExpander("Audio1/list", null).expand(FILES, FILES, three, TYPES).build());
        // The lengths match here, but "feed" is not one of the types, so build gives null.
        assertNull(new Playlist.PlaylistExpander("Audio1/list", null).expand(three, three, three, new String[]{"asset", "feed", "live"}).build());
    }
}
