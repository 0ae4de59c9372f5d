/*
 * Tests the metadata tasks that read a live stream's status, a file's tags and an asset's tags,
 * each reporting to a DataListener. Tasks run on the calling thread, and their listener calls wait
 * on the main looper until each test idles it. Stream results come from a real StreamServer on a
 * free port; file and asset tags come from values registered with the metadata retriever's shadow.
 */
package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** What a task handed its listener: the result, "failed" or "cancelled". */
    static class Heard<R> implements TrackInfoTask.DataListener<R> {
        /**
         * Only the last callback counts, since each one overwrites this.
         */
        Object heard;

        public void dataAvailable(R result) {
            heard = result;
        }

        public void dataFailed(R result) {
            // The result passed with a failure is dropped; only the fact of failing is kept.
            heard = "failed";
        }

        public void dataCancelled() {
            heard = "cancelled";
        }
    }

    private StreamServer server;

    @Before
    public void runTasksAtOnce() throws Exception {
        // The background work finishes inside execute(), but the callbacks are still posted to the
        // main looper, hence the idle() calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; getPort() reads it back.
        server = new StreamServer(0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void streamTaskReadsTheServersStatusLineAndFailsWithoutIt() throws Exception {
        String live = "http://localhost:" + server.getPort() + "/live";
        try (InputStream listening = new URL(live).openStream()) {
            // Reading body bytes means the server has already counted this connection, because it
            // counts a listener before writing the body.
            listening.read(new byte[100]);
            Heard<TrackMetadata> listener = new Heard<>();
            new StreamMetadataTask(listener).execute(live);
            shadowOf(Looper.getMainLooper()).idle();

            TrackMetadata metadata = (TrackMetadata) listener.heard;
            // One open /live connection from one address gives 1 current, 1 unique and 1 peak
            // listener; the bitrate is 8000 samples a second times 8 bits over 1000, which is 64.
            assertEquals(1, metadata.currentListeners);
            assertEquals(1, metadata.uniqueListeners);
            assertEquals(1, metadata.peakListeners);
            assertEquals(1, metadata.streamStatus);
            assertEquals(64, metadata.bitrate);
            assertEquals("Live tone 440 Hz", metadata.getStreamTitle());
        }

        // By now the listening stream is closed, and with the server stopped the status request
        // cannot succeed, so the task reports failure.
        server.stop();
        Heard<TrackMetadata> listener = new Heard<>();
        new StreamMetadataTask(listener).execute(live);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed", listener.heard);
    }

    @Test
    public void fileAndAssetTasksReadTheTags() throws Exception {
        // Nothing is fetched from this address: the shadow answers for this exact string with the
        // values registered below.
        String remote = "http://localhost:8089/Audio193855/remote.wav";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        Heard<AudioMetadata> file = new Heard<>();
        new FileMetadataTask(file).execute(remote);

        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio193855/playlist_667374_657151_193855/track1.wav");
        // The shadow answers only for a data source equal to this one, built from the asset's
        // descriptor, start offset and length.
        DataSource source =
                DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        Heard<AudioMetadata> assetListener = new Heard<>();
        new AssetMetadataTask(assetListener).execute(asset);
        // A single idle delivers both the file task's and the asset task's results.
        shadowOf(Looper.getMainLooper()).idle();

        AudioMetadata tags = (AudioMetadata) file.heard;
        assertEquals("Remote", tags.getTitle());
        assertEquals("2017", tags.getYear());
        // No artist was registered for the remote path, so its tag is null.
        assertNull(tags.getArtist());
        assertEquals("Band", ((AudioMetadata) assetListener.heard).getArtist());
    }

    @Test
    public void unreadableFileFailsAndACancelledTaskSaysSo() {
        String missing = "http://localhost:8089/none.wav";
        // Setting this source throws, which the task must report as a failure rather than as data.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException());
        Heard<AudioMetadata> file = new Heard<>();
        new FileMetadataTask(file).execute(missing);

        // From here on, execute() drops the work, so the next task never runs and can only be
        // cancelled.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        Heard<AudioMetadata> cancelled = new Heard<>();
        new FileMetadataTask(cancelled).execute(missing).cancel(true);
        // Delivers both the earlier failure and the cancellation, each posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("failed", file.heard);
        assertEquals("cancelled", cancelled.heard);
    }
}
