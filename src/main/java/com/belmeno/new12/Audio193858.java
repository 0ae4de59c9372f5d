/*
 * An activity that shows one fixed playlist of audio tracks in a RecyclerView, with a bar of play,
 * pause, previous, next, seek, shuffle and repeat controls that drive a bound AudioService. In
 * onCreate the playlist is either built straight from resource arrays or requested from a playlist
 * manager service. That manager answers with broadcasts whose handler adopts the loaded playlist,
 * hands it to the playback service and redraws the list. onStart binds AudioService and registers
 * three receivers, and onStop unbinds and unregisters them, so broadcasts and the bind flags only
 * follow the visible period of the activity. Shuffle and repeat modes live in shared preferences
 * and are reread each time they are shown or toggled. A per-track context menu can set a track as
 * a system sound after a write-settings and storage permission chain, share a description of it,
 * or open a track info dialog filled by background metadata tasks.
 */
package com.belmeno.new12;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar buttons and its own track click and
 * context menu listener for the adapter, which is why refreshList passes this three times when it
 * builds the PlaylistAdapter.
 */
public class Audio193858 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.OnTrackClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /**
     * Text for the title area of the track info dialog. showTrackInfo sets it, onSaveInstanceState
     * saves it and onCreate restores it, and onPrepareDialog shows a no-title string when it is
     * null or empty.
     */
    String trackInfoTitle;

    /**
     * Background pass that brings the cache service's per-uri records back in line with the files
     * on disk and with what the playback service is doing. It returns true when any record was
     * changed, so that onPostExecute redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Boolean>
    {
        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            // Set to true by every branch that writes a record. It becomes the task result and
            // gates the adapter refresh in onPostExecute.
            boolean changed = false;

            // Both the playlist and a connected cache service are needed. Without either, the pass
            // touches nothing and returns false.
            if (playlist != null && cacheService != null)
            {
                // Both settings are read once per pass, so a settings change made while the pass
                // is running takes effect on the next pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueuedFiles = CacheSettings.isAutoDownloadEnabled();
                // With a playback service, the pass also rewrites play states. Without one, the
                // else branch below only checks whether downloaded files are still there.
                if (audioService != null)
                {
                    // When the service is playing a different playlist, currentAudioItem is the
                    // empty item. No track then matches it, so the play-state block near the end
                    // of the loop never runs and any record still marked playing or streaming is
                    // set to STOPPED.
                    boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    if (isPlayingCurrentPlaylist)
                        currentAudioItem = audioService.getCurrentItem();
                    else
                        currentAudioItem = AudioItem.empty();

                    int playlistCount = playlist.size();
                    // The loop also checks isCancelled, so cancel(true) from onStop ends the pass
                    // between items instead of after the whole playlist.
                    for (int index = 0; index < playlistCount && !isCancelled(); index++)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameTrack(currentAudioItem);
                            // Download flags and queued or playing states are only reconciled for
                            // uris the cache service already tracks. Untracked items go straight
                            // to the current-item check below.
                            if (cacheService.containsItem(fromUri))
                            {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                // A record claims the file is downloaded. The file is checked on
                                // disk, and a missing file clears the claim.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = false;
                                    // fileExists stays false when caching is disabled or the uri
                                    // is empty. In that case every downloaded record is cleared
                                    // even if its file is present, for example a cache turned off
                                    // in settings with a record marked downloaded=true.
                                    if (cacheEnabled && cacheService != null && fromUri != null && fromUri.length() > 0)
                                    {
                                        File file = new File(cacheService.getFilePath(fromUri));
                                        if (file.exists())
                                            fileExists = true;
                                    }

                                    if (fileExists == false)
                                    {
                                        cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheItemState state = cacheItem.state;
                                // With auto-download on, a queued record starts downloading, using
                                // the same arguments as the queue action in the context menu.
                                // Items that are not cacheable, or are live streams, are left
                                // queued.
                                if (downloadQueuedFiles && state == CacheItem.CacheItemState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && audioItem.type.isLiveStream() == false)
                                        cacheService.download(audioItem.uri, false, false);
                                }
                                else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
                                {
                                    // A record still marked playing or streaming that is not the
                                    // service's current track on this playlist is reset to
                                    // STOPPED. This covers a track that finished or was replaced
                                    // while the list was off screen.
                                    if (isPlayingCurrentPlaylist == false || isCurrentAudioItem == false)
                                    {
                                        cacheService.setStatus(fromUri, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // For the track the service is on, the status is taken from the
                            // service: streaming or playing while it plays, and paused when
                            // paused. This runs whether or not the cache already held a record for
                            // the uri, and a stopped service leaves the status unchanged.
                            if (isPlayingCurrentPlaylist && isCurrentAudioItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setStatus(fromUri, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        cacheService.setStatus(fromUri, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(fromUri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // The branch without a playback service repeats only the downloaded-file check
                    // from above, item by item, with the same cancel check.
                    int playlistCount = playlist.size();
                    for (int index = 0; index < playlistCount && !isCancelled(); index++)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;
                            if (cacheService.containsItem(fromUri))
                            {
                                CacheItem cacheItem = cacheService.getItem(fromUri);
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = false;
                                    if (cacheEnabled && cacheService != null && fromUri != null && fromUri.length() > 0)
                                    {
                                        File file = new File(cacheService.getFilePath(fromUri));
                                        if (file.exists())
                                            fileExists = true;
                                    }

                                    if (fileExists == false)
                                    {
                                        cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The boxed result is unwrapped in onPostExecute.
            return new Boolean(changed);
        }


        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Results from a cancelled pass are dropped so that a task cancelled in onStop does
            // not redraw a list that is no longer visible.
            if (isCancelled() == false)
            {
                // The whole adapter is redrawn, because the pass does not record which rows
                // changed.
                if (result && recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }


        @Override
        protected final void onCancelled() { }
    }

    /**
     * The dialog fields, from album through description, follow the same path as trackInfoTitle:
     * set by showTrackInfo, saved and restored across recreation, and shown by onPrepareDialog
     * only when non-empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView. showTrackInfo resets it to 0,
     * onSaveInstanceState reads it from the live view, and onPrepareDialog posts a scroll back to
     * it.
     */
    int scrollY;
    /**
     * Compared against a stream uri by isNewHtml to choose between starting a new stream lookup
     * and showing empty metadata. It is volatile and is restored from saved state in onCreate.
     */
    volatile String lastHtml;
    /**
     * The current cache reconciliation task. onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when a bind is requested and cleared in onStop. Together with serviceBound it stops
     * onStart from binding a second time while a bind is still pending, and it lets onStop unbind
     * a connection that has not connected yet.
     */
    private boolean serviceStarting = false;

    private TextView totalTimeView;
    /**
     * Stays -1 until onCreate resolves the app name resource id. Both share paths use it for their
     * fallback text.
     */
    int appId = -1;
    /**
     * The item whose info the progress dialog is fetching. It is saved as a parcelable, so a
     * recreated activity restarts the lookup. showTrackInfo, a cancelled dialog, an asset open
     * failure and onDestroy clear it.
     */
    AudioItem pendingTrackItem;
    private boolean cacheBound;

    /**
     * Both buttons report to the same listener, which therefore has to switch on the button id.
     * Back or an outside touch goes to cancelListener instead, so each caller resets its pending
     * state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    /**
     * Reports whether the device looks able to take calls. The ringtone menu entry and the
     * ringtone branch of setAsSound depend on it.
     */
    private boolean hasCellular()
    {
        boolean deviceHasCellular = false;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // When no TelephonyManager is available, the result is true, so the ringtone option is not
        // hidden in that case.
        if (telephonyManager == null)
            deviceHasCellular = true;
        else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            deviceHasCellular = true;

        return deviceHasCellular;
    }


    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on them
     * to build and fill the two dialogs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private View trackInfoView;
    /**
     * True while the track info dialog is open. The OK button and cancel set it to false. It
     * survives recreation, and when restored it makes onCreate load the playlist with a zero age
     * limit.
     */
    boolean showingTrackInfo;
    /**
     * The metadata lookup in flight. The progress dialog's cancel listener and onDestroy cancel
     * it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask metadataTask;
    private static boolean enabledByDefault = true;

    /**
     * Feature switches for the context menu and the share action. All start enabled, and each menu
     * builder and handler checks its switch.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Context menu action ids. They are used as the menu item's group id, while the item id
     * carries the track index, so onContextItemSelected switches on the group and reads the track
     * from the id.
     */
    private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_AS_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_TRACK_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_CACHE_TRACK_QUEUE = 12;
    private static final int CONTEXT_MENU_CACHE_TRACK_CANCEL = 13;
    private static final int CONTEXT_MENU_CACHE_TRACK_PLAY = 14;
    private static final int CONTEXT_MENU_CACHE_TRACK_TOGGLE = 15;
    private static final int CONTEXT_MENU_CACHE_TRACK_PAUSE = 16;
    private static final int CONTEXT_MENU_CACHE_TRACK_STOP = 17;
    private static final int CONTEXT_MENU_CACHE_TRACK_SEEK_TO_START = 18;
    private static final int CONTEXT_MENU_CACHE_TRACK_DELETE_FILE = 19;

    /**
     * Permission request codes. ensureStoragePermission takes them as its type argument and uses
     * the same value as the platform request code, so onRequestPermissionsResult can map a result
     * back to a sound type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

    /**
     * The requested sound type and track survive a trip through the permission prompt or the
     * settings screen. -1 means nothing is pending, and every path that ends the flow resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * The list this activity shows. It can be replaced by the manager's loaded playlist, or by the
     * service's own instance when onServiceConnected finds both are the same playlist.
     */
    private Playlist playlist;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * Each receiver is non-null only while registered. onStart creates and registers one only if
     * it is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private AudioCacheStore cacheHandle;

    /**
     * A single Toast is reused, so quick repeated toggles replace the text on screen instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable consults
     * it.
     */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();

    /**
     * The shuffle and repeat modes are stored under these keys as enum names and parsed back with
     * valueOf.
     */
    private static final String SHARED_PREFS = "com.belmeno.new12.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Starting tints for the control bar. applyColorTheme replaces both: tintColor is used for
     * active controls and indicatorTint for inactive shuffle and repeat indicators.
     */
    private int tintColor = 0xdfffffff;
    private int indicatorTint = 0xdfffffff;

    /**
     * Refreshed from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * When true, the next refreshList or service connection starts track 0 and then clears it.
     * onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True between onServiceConnected and onStop or a disconnect. playTrack uses it to decide
     * between binding and refreshing the seek bar.
     */
    private boolean serviceBound = false;

    /**
     * Builds the share text for an item. Title "Intro", artist "Band" and album "Live" give "Intro
     * (Band, Live)". A missing title falls back to the uri with nothing appended. A remote item
     * gets a space and its uri added. A non-empty result is wrapped in the listening_to string.
     */
    private String getItemDescription(AudioItem item)
    {
        String descriptor;

        if (item != null)
        {
            descriptor = item.title;
            if (descriptor == null || descriptor.length() == 0)
                descriptor = item.uri == null || item.uri.length() == 0 ? "" : item.uri;

            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Only non-empty parts are joined. For example, album "Live" and year "1999"
                // without an artist give "Intro (Live, 1999)", and a year alone gives "Intro
                // (1999)".
                if (haveArtist || haveAlbum || haveYear)
                {
                    descriptor += " (";
                    if (haveArtist)
                    {
                        descriptor += artist;
                        if (haveAlbum)
                            descriptor += ", " + album;
                        if (haveYear)
                            descriptor += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        descriptor += album;
                        if (haveYear)
                            descriptor += ", " + year;
                    }
                    else if (haveYear)
                    {
                        descriptor += year;
                    }

                    descriptor += ")";
                }

                // This check sits inside the titled branch, so an item without a title never gets
                // a uri appended beyond the one already used as its text.
                if (item.hasShareableUri())
                {
                    if (descriptor.length() > 0)
                        descriptor += " ";
                    descriptor += item.uri;
                }
            }
        }
        else
        {
            descriptor = "";
        }

        // An empty result stays empty rather than being wrapped, so callers can detect it and
        // substitute the app-name text.
        return (descriptor.length() > 0) ? getString(R.string.listening_to, descriptor) : descriptor;
    }


    /**
     * Second step of the set-as-sound flow, after write-settings access. It records the request
     * and then either asks for storage permission, with a rationale dialog when the platform wants
     * one, or, if storage permission is already granted, calls setAsSound right away and clears
     * the pending state.
     */
    private void ensureStoragePermission(int type, int trackIndex)
    {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog's OK button sends the real request, and declining or cancelling
            // abandons the whole flow.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionRequest still equals type at this point, so
                                    // the result comes back under the same request code as the
                                    // direct request in the else branch.
                                    ActivityCompat.requestPermissions(
                                        Audio193858.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining, or any button other than OK, abandons the flow so
                                    // that a later permission result cannot act on a stale track.
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // With type as the request code, onRequestPermissionsResult can tell which sound
                // was asked for, and it reads the track from pendingTrackIndex.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // A type outside the three constants sets nothing, but the pending state is still
            // cleared below.
            switch (type)
            {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Asks the playlist manager service to load the saved JSON playlist file, passing the age
     * limit as an extra. onCreate passes 0 when it is restoring the info dialog or lookup, and
     * onCreate and onRestart otherwise pass 24 hours. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.belmeno.new12.Audio193858.PlaylistManager.action.LOAD", null,
            this,
            Audio193858_PlaylistManager.class);
        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", "Audio193858_playlist.json");
        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }


    /**
     * Shared end point of every metadata lookup; the listener callbacks call it with either stream
     * metadata or file tags. It clears the in-flight state at once, so a recreation in between
     * does not restart the lookup. The dialog work is posted to the activity's Handler, which was
     * created with the activity and so runs it on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata, final AudioMetadata tags)
    {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // The progress dialog is removed rather than dismissed, so onCreateDialog
                        // builds a fresh one next time and onPrepareDialog starts a new lookup.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // With no stream metadata (file tags, a failed lookup, or the empty
                        // placeholder), the dialog shows only the item title and the stream status
                        // section stays empty, which hides it.
                        if (metadata == null || metadata == TrackMetadata.empty())
                        {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        else
                        {
                            String newline = System.getProperty("line.separator");
                            // A stream title is added below a blank line. For example, title
                            // "Radio" and stream title "Song" give "Radio", two line separators,
                            // then "Song".
                            if (metadata.getStreamTitle().length() > 0)
                                trackInfoTitle = item.title + newline + newline + metadata.getStreamTitle();
                            else
                                trackInfoTitle = item.title;

                            // Status block of five lines: online or offline from streamStatus,
                            // current and unique listeners, peak, maximum, and bitrate, each
                            // formatted by its string resource.
                            trackInfoShoutcast = (metadata.streamStatus != 0 ? getString(R.string.metadata_status_online)
                                    : getString(R.string.metadata_status_offline))
                                    + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                    + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                    + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                    + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                        }

                        // Artist, album and year come from a file's tags; a missing tag, or a
                        // stream, leaves its section empty and hidden.
                        trackInfoArtist = (tags == null || tags.getArtist() == null) ? "" : tags.getArtist();
                        trackInfoAlbum = (tags == null || tags.getAlbum() == null) ? "" : tags.getAlbum();
                        trackInfoYear = (tags == null || tags.getYear() == null) ? "" : tags.getYear();
                        trackInfoDescription = item.description;

                        // A new dialog starts at the top. The real offset is recorded only in
                        // onSaveInstanceState.
                        scrollY = 0;
                        showingTrackInfo = true;
                        // showDialog reuses the dialog built in onCreateDialog, and
                        // onPrepareDialog copies the fields just set into its views.
                        showDialog(DIALOG_TRACK_INFO);

                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }


    /**
     * True only for a non-null string that differs from lastHtml. While lastHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && html.equals(lastHtml) == false;
    }


    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
     * the indicator, stores the mode and shows the optional message. SHUFFLE reshuffles the
     * activity's list each time it is applied.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.playlistMode = mode;
            // The service's list is shuffled only when it does not already have the activity's
            // order, or when there is no activity playlist, so a service sharing this list keeps
            // the order just shown.
            if (mode == Playlist.PlaylistMode.SHUFFLE &&
                    (playlist != null ? audioServicePlaylist.hasSameOrder(playlist) == false : true))
                audioServicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name so loadShuffleMode can parse it back. The shuffle button and
                // the options menu read it back to decide the current mode.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }


    /**
     * Reads the repeat mode from the shared preferences file, defaulting to OFF when nothing is
     * stored. A stored name that is not a RepeatMode constant would make valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getSharedPreferences("com.belmeno.new12.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            String repeatName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatName);
        }

        // repeat is still null only when getSharedPreferences returned null. In that case the
        // playlist's mode is used, then the service's, then OFF.
        if (repeat == null)
        {
            if (playlist != null)
                repeat = playlist.repeatMode;
            else if (audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;  // default
        }

        return repeat;
    }


    /**
     * Repeat indicator per mode: OFF shows the plain repeat icon in the inactive tint, ONE_TRACK
     * shows the repeat-one icon in the active tint, ALL_TRACKS shows the plain icon in the active
     * tint, and any other value looks like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            switch(mode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Pushes the mode into the service and the playlist when each exists, then updates the
     * indicator, stores the mode for loadRepeatMode and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }


    /**
     * The pause button appears only when the service is playing and is on this activity's
     * playlist. Otherwise the play button shows, so playback of another list looks stopped here.
     * Both buttons are looked up lazily because onCreate may run before they exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean current = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (current)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (current)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    private void setTrackTitle(String title)
    {
        // statusText mirrors the title so it can be saved in onSaveInstanceState and compared with
        // the no-track string by the service receiver.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }


    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }


    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }


    /**
     * Syncs the seek bar, time labels and play/pause buttons with the service. The bar is enabled
     * only while the service is on this playlist. Its maximum is the track duration, and a
     * position or duration of -1 shows 0:00. The seek bar is looked up again on each call because
     * onStop clears the field.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // playTrack and onStop clear trackTitleView, which makes this call fill the
                    // title from the service's now-playing text.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // While playing, this starts the one-second refresh loop in progressRunnable.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only drags by the user seek, and the
                // time label follows the drag even when the service is on another playlist.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {}
                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {}
                    }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * Runs every 1000 ms while the service plays. It stops rescheduling itself once the service is
     * paused or stopped. Because onStop sets seekBar to null, a tick that runs after onStop does
     * nothing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };


    /**
     * From API 23 on, changing system sounds needs the user-granted write-settings access. On
     * older versions it is treated as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }


    /**
     * Label used in the error toasts of setAsSound. It throws for any type other than alarm,
     * notification or ringtone, the only three that callers pass.
     */
    private String getSoundTypeName(int type)
    {
        String name;
        switch(type)
        {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }


    /**
     * Last step of the set-as-sound flow. The checks run in this order: external storage mounted,
     * playlist present, valid index, item present, not a live stream, and the cellular requirement
     * for ringtones. Only then does SetRingtoneService get the item, the playlist folder and the
     * type. Each failed check shows its own toast instead.
     */
    private void setAsSound(int trackIndex, int type)
    {
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only ringtones need telephony. On a device without it, notification and
                        // alarm sounds still go through, while a ringtone shows the Wi-Fi-only
                        // message.
                        if (hasCellular() == true || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.belmeno.new12.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belmeno.new12.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Empty or null messages are ignored. The shared Toast gets new text and is shown again, so a
     * second toggle replaces the first message.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }


    // -1 takes the text color from the toolbar theme
    private void applyColorTheme(int primaryColor)
    {
        // If the theme has no toolbar theme attribute (id 0), tintColor keeps its previous value.
        if (primaryColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
        }
        else
        {
            tintColor = primaryColor;
        }

        // The inactive tint is derived from the active one using the toolbar theme. Without a
        // toolbar theme, both tints are equal.
        indicatorTint = tintColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            indicatorTint = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), tintColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(tintColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
    }


    /**
     * Same lookup as loadRepeatMode for the shuffle mode, with SEQUENTIAL as both the stored
     * default and the last fallback.
     */
    private Playlist.PlaylistMode loadShuffleMode()
    {
        Playlist.PlaylistMode shuffle = null;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            String shuffleName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffle = Playlist.PlaylistMode.valueOf(shuffleName);
        }

        if (shuffle == null)
        {
            if (playlist != null)
                shuffle = playlist.playlistMode;
            else if (audioService != null)
                shuffle = audioService.getPlaylistMode();
            else
                shuffle = Playlist.PlaylistMode.SEQUENTIAL;  // default
        }

        return shuffle;
    }


    /**
     * Starts the given track on the service. It selects the index, hands the service this playlist
     * from the start with no resume, and sends the play action with the index. It relies on
     * recyclerView from onCreate and does nothing when the adapter has no item at that index or no
     * service is connected.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belmeno.new12.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes the next updateSeekBar refill the title with the new
            // track's now-playing text.
            trackTitleView = null;
            // When not yet bound, it also binds with the same intent and marks serviceStarting, so
            // onStart will not bind again and onStop will unbind. When already bound, the seek bar
            // is refreshed at once.
            if (serviceBound == false)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }


    private void startBlinking()
    {
        // Used while paused: the timer makes the current-time label blink.
        if (blinkTimer != null)
            blinkTimer.start();
    }


    private void stopBlinking()
    {
        // Makes the time label visible again so it does not stay hidden mid-blink. It does nothing
        // until setCurrentTime has looked up currentTimeView, and in that case the timer keeps
        // running.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Applies the playback service's broadcasts to the control bar. Every broadcast is ignored
     * while the service is on a different playlist, so another list's playback never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
            if ("com.belmeno.new12.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.belmeno.new12.extra.STATE");
                intent.getIntExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows and the time resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    // When paused, the play button shows and the time label starts blinking until
                    // the next Preparing, Playing or Stopped state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        // The seek bar may not have been looked up yet when a stop arrives before
                        // any updateSeekBar call.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // The title is cleared unless it is already the no-track message, which
                        // stays visible.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            setTrackTitle("");

                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so rows can show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.belmeno.new12.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.belmeno.new12.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar is null after onStop or before the first updateSeekBar, and the
                // position update is then skipped.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.belmeno.new12.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.belmeno.new12.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no-track message. A non-empty text is
                // blanked while the service is stopped and the title does not already read
                // no-track, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        statusText.equals(getString(R.string.no_track)) == false)
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.belmeno.new12.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.belmeno.new12.extra.ERROR_MESSAGE");
                // An error message replaces the title, and a broadcast without a message leaves it
                // as it is.
                if (message != null)
                    setTrackTitle(message);
            }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belmeno.new12.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.belmeno.new12.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }


    // Hands the new playlist to the service, keeping its current track where it can be found
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Needs both a service and a new playlist. Otherwise the service is left untouched.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepareComparison();
                // When the service already holds this activity's own playlist object, no index
                // search is needed and the new list is handed over directly.
                if (serviceList.isSameInstance(playlist) == false)
                {
                    // If the service is on a different playlist altogether, it keeps its own list
                    // and its playback state is not copied.
                    if (serviceList.isSamePlaylist(newPlaylist) == false)
                        return;

                    int currentIndex = serviceList.getCurrentIndex();
                    // The service's saved index is reused only if it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new list, first
                    // as an item and then by uri. For example, a service playing uri X found at
                    // index 5 of the new list leads to setCurrentIndex(5).
                    if (currentIndex == -1 || AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()) == false)
                    {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(audioServiceItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(audioServiceItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }

                    // If the index is -1 or out of range, the new playlist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // The rows of the new list show the service's current playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    /**
     * Handles the playlist manager's replies to the load, expand and save requests sent by this
     * activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belmeno.new12.Audio193858.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before playlist is replaced, so it compares the service against
                // the old list. A connected service whose playlist is null also counts as being on
                // this playlist.
                boolean isServiceOnThisPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false))
                    isServiceOnThisPlaylist = false;

                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                Playlist.PlaylistMode loadedShuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio193858_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file carried, so preferences
                    // win over the saved playlist.
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.playlistMode = loadedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Writes the adopted playlist, with the modes just applied, back through the
                    // manager.
                    savePlaylist();

                    // If the service was on the old list, it now switches to the freshly loaded
                    // instance so both share the same object.
                    if (isServiceOnThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A paused track resumes its blinking time label after a reload.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.belmeno.new12.Audio193858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt from the resource arrays. The result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.belmeno.new12.Audio193858.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as PLAYLIST_LOADED, except that nothing is saved here:
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // spinner stops here.
                boolean isServiceOnThisPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false))
                    isServiceOnThisPlaylist = false;

                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                Playlist.PlaylistMode loadedShuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio193858_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.playlistMode = loadedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isServiceOnThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideProgressSpinner();
            }
            else if ("com.belmeno.new12.Audio193858.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.belmeno.new12.Audio193858.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatusString = intent.getStringExtra("com.belmeno.new12.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null)
                {
                    // Only a failed expansion stops the spinner. Other error statuses leave the
                    // screen as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideProgressSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Connection to AudioService, set up in onStart or playTrack. On connect it stores the
     * service, refreshes the seek bar and, if paused, starts blinking. It then reconciles
     * playlists: an empty or missing service list receives this activity's list, and a matching
     * one replaces this activity's list so both use one object. A different playlist that is
     * playing is left alone, and this screen then treats itself as not current.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        // Sharing one instance means index changes made by the service show up
                        // directly in the adapter, which is pointed at the same object.
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }

                // A pending refresh that arrived before the service connected starts track 0 now.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators are redrawn from preferences once the service is known, because the
            // loaders fall back to the service only when preferences are unavailable.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }


        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Once connected, the cache service switches to this activity's own cache file, so
            // each playlist screen keeps separate cache records.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio193858_cache.dat");
        }


        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheHandle = null;
        }
    };


    /**
     * Shuffle indicator per mode: SEQUENTIAL and unknown modes reset the icon and use the inactive
     * tint, while SHUFFLE keeps the current icon and switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch(mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Each tick flips the current-time label between visible and invisible. startBlinking and
     * stopBlinking run it, and stopBlinking forces the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible ? true : false;
                }
            }
        }
    );

    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the UI thread. showTrackInfo and the
     * dialog removals go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Last title shown. It is saved across recreation and used to decide whether a stop or empty
     * now-playing text should blank the title.
     */
    private String statusText;
    /**
     * Display rotation at creation time.
     */
    private int displayRotation = -1;


    /**
     * Each visible period binds AudioService with the START action (BIND_AUTO_CREATE creates it if
     * needed) and registers the three receivers under the app's broadcast permission, so only
     * senders holding that permission are delivered. The final updateSeekBar usually finds no
     * connected service and disables the bar until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags keep a bind from being requested twice, for example after playTrack has
        // already started one.
        if (serviceBound == false && serviceStarting == false)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.belmeno.new12.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belmeno.new12.broadcast.STATE_CHANGED");
            filter.addAction("com.belmeno.new12.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belmeno.new12.broadcast.POSITION_CHANGED");
            filter.addAction("com.belmeno.new12.broadcast.TRACK_CHANGED");
            filter.addAction("com.belmeno.new12.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter, "com.belmeno.new12.permission.BROADCAST", null);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belmeno.new12.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belmeno.new12.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter, "com.belmeno.new12.permission.BROADCAST", null);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belmeno.new12.Audio193858.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belmeno.new12.Audio193858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belmeno.new12.Audio193858.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belmeno.new12.Audio193858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belmeno.new12.Audio193858.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter, "com.belmeno.new12.permission.BROADCAST", null);
        }

        updateSeekBar();
    }


    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache pass, unbinds if a bind is active or pending, and unregisters the
     * receivers. The cached title view and seek bar are dropped so they are looked up fresh, and
     * blinking and the spinner are stopped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && Audio193858_PlaylistManager.isSaving(this) == false)
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarting)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // currentTimeView is kept, which lets the stopBlinking call below reach the label.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        hideProgressSpinner();
    }


    /**
     * True only when a service is connected and holds the same playlist as this activity, as
     * judged by isSamePlaylist. Every control and broadcast path uses it to tell this list's
     * playback apart from another's.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isCurrent = false;

        if (audioService != null)
        {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                isCurrent = true;
        }

        return isCurrent;
    }


    @Override
    public final void onTrackClick(int trackIndex)
    {
        // Negative indexes from the adapter are ignored.
        if (trackIndex >= 0)
            playTrack(trackIndex);
    }


    /**
     * Every entry stores the action in the group id and the track index in the item id. The header
     * uses the item title when there is an item. The set-as-sound and share entries are added only
     * for a valid index, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        AudioItem item = null;

        if (playlist != null)
        {
            if (playlist.isValidIndex(trackIndex))
            {
                item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasCellular())
                    menu.add(CONTEXT_MENU_SET_AS_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(CONTEXT_MENU_SET_AS_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Reads the track from the item id and the action from the group id. Menu items with id -1 and
     * unknown groups fall through to the base class. Each set-as-sound entry first needs
     * write-settings access, then storage permission, then setAsSound. For example, on API 23
     * without write access, the alarm entry opens the settings prompt, and onActivityResult later
     * resumes with ensureStoragePermission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            handled = true;
            switch (item.getGroupId())
            {
                case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                        else
                        {
                            ensureWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_SET_AS_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            ensureStoragePermission(PERMISSION_REQUEST_SET_ALARM, trackIndex);
                        else
                            ensureWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, trackIndex);
                    }
                    break;

                case CONTEXT_MENU_SET_AS_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            ensureStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                        else
                            ensureWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                    }
                    break;

                case CONTEXT_MENU_SHARE:
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem trackAtIndex = playlist.getItem(trackIndex);
                            if (trackAtIndex != null)
                            {
                                String trackInfo = getItemDescription(trackAtIndex);
                                // When the item gives no description at all, the text falls back
                                // to the app name wrapped in the same string.
                                if (trackInfo.length() == 0)
                                    trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Both item types take the same path: the progress dialog opens, and its
                // onPrepareDialog starts the lookup that fits pendingTrackItem.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem theItem = playlist.getItem(trackIndex);

                        if (theItem != null)
                        {
                            if (theItem.type.isLiveStream())
                            {
                                pendingTrackItem = theItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                            else
                            {
                                pendingTrackItem = theItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_CACHE_TRACK_PLAY:
                // Play and toggle both start the track from the beginning via playTrack.
                case CONTEXT_MENU_CACHE_TRACK_TOGGLE:
                    playTrack(trackIndex);
                    break;

                case CONTEXT_MENU_CACHE_TRACK_PAUSE:
                    // Pause and stop act only when the service is on this playlist and on this
                    // exact track. Other tracks are ignored.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))  // same playlist
                        {
                            if (playlist.isCurrentIndex(trackIndex))  // and same track
                            {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_CACHE_TRACK_STOP:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))  // same playlist
                        {
                            if (playlist.isCurrentIndex(trackIndex))  // and same track
                            {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;

                // On the current track, the service seeks to 0 and the cached position is reset.
                // For any other track, only the cached position is reset. Either way the list is
                // redrawn so rows show the new position.
                case CONTEXT_MENU_CACHE_TRACK_SEEK_TO_START:
                    if (audioService != null && playlist != null)
                    {
                        boolean same = false;
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()))  // same playlist
                        {
                            if (playlist.isCurrentIndex(trackIndex))  // and same track
                            {
                                same = true;
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                audioService.seekTo(0);
                                changed = true;
                                if (cacheService != null)
                                {
                                    cacheService.setPosition(playlist.getUri(trackIndex), 0);
                                }
                            }
                        }

                        if (same == false && cacheService != null)
                        {
                            cacheService.setPosition(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case CONTEXT_MENU_CACHE_TRACK_DOWNLOAD:
                    // Download and queue differ only in the autoplay flag: true here, false for
                    // queue. A bound cache service is called directly, and otherwise the request
                    // goes to AudioCacheService as an intent with the same uri and flag. Live
                    // streams and non-cacheable items are skipped.
                    if (playlist != null)
                    {
                        AudioItem theItem = playlist.getItem(trackIndex);
                        if (theItem != null && theItem.isCacheable() && theItem.type.isLiveStream() == false)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(theItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.belmeno.new12.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belmeno.new12.extra.FROM_URI", theItem.uri);
                                intent.putExtra("com.belmeno.new12.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_CACHE_TRACK_QUEUE:
                    if (playlist != null)
                    {
                        AudioItem theItem = playlist.getItem(trackIndex);
                        if (theItem != null && theItem.isCacheable() && theItem.type.isLiveStream() == false)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(theItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.belmeno.new12.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belmeno.new12.extra.FROM_URI", theItem.uri);
                                intent.putExtra("com.belmeno.new12.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_CACHE_TRACK_CANCEL:
                    // Cancelling needs a bound cache service and has no intent fallback.
                    if (playlist != null)
                    {
                        if (cacheService != null)
                        {
                            AudioItem theItem = playlist.getItem(trackIndex);
                            if (theItem != null)
                            {
                                cacheService.cancelDownload(theItem.uri);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_CACHE_TRACK_DELETE_FILE:
                    // Deletion goes through the bound service when there is one, and otherwise
                    // through a DELETE intent for the item's uri.
                    if (playlist != null)
                    {
                        AudioItem theItem = playlist.getItem(trackIndex);
                        if (theItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(theItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.belmeno.new12.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belmeno.new12.extra.FROM_URI", theItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }

        // Anything not handled here goes to the base class, including unknown groups.
        return handled || super.onContextItemSelected(item);
    }


    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The menu item that hosts the progress spinner. It is null before the menu is created and
     * when refresh is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu honours it, and
     * it is saved across recreation.
     */
    private boolean progressPending;


    /**
     * Replaces the refresh icon with the indeterminate progress view, or records the request until
     * onCreateOptionsMenu finds the item.
     */
    private void showProgressSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }


    /**
     * Restores the refresh icon and drops any recorded request, so a spinner asked for before the
     * menu existed never appears.
     */
    private void hideProgressSpinner()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        progressPending = false;
    }


    private boolean playlistExpandable;


    /**
     * Rebuilds the playlist from the app's resource arrays through the manager service. It first
     * places an expander-built playlist carrying the id, load mode, stored modes and owner class
     * in the manager's static slot. It then sends the EXPAND intent with the resource array ids
     * and the JSON file name, asking the manager to save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.belmeno.new12.Audio193858.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Audio193858_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio193858/playlist_667374_657151_193858";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio193858_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILES_RES_ID", R.array.Audio193858_track_files);
        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio193858_track_titles);
        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio193858_track_descriptions);
        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio193858_track_types);
        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", "Audio193858_playlist.json");
        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showProgressSpinner();
    }


    /**
     * The playlist goes into the manager's static slot before the SAVE intent is sent, the same
     * handoff expandPlaylist uses. The file name matches the one loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.belmeno.new12.Audio193858.PlaylistManager.action.SAVE", null,
            this,
            Audio193858_PlaylistManager.class);
        intent.putExtra("com.belmeno.new12.PlaylistManager.extra.FILENAME", "Audio193858_playlist.json");
        Audio193858_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }


    /**
     * Creates the adapter on the first call and later only swaps in the current playlist. It then
     * restores the scroll position saved by saveListState, which uses the activity's own
     * preferences, not SHARED_PREFS. A pending refresh starts track 0 when the service is stopped,
     * or when it is paused on another playlist.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio193858
                        ));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && sameList == false))
                    playTrack(0);

                refreshPending = false;
            }
        }
    }


    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, along with the
     * playback state name and current index, in the activity's own preferences. onPause and the
     * refresh action call it, and refreshList reads listIndex back.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    /**
     * First step of the set-as-sound flow on API 23 and later. It records the request and asks the
     * user to open the system write-settings screen for this package. The flow resumes in
     * onActivityResult, and declining or cancelling clears the pending state.
     */
    private void ensureWriteSettingsPermission(final int pendingRequest, final int trackIndex)
    {
        pendingPermissionRequest = pendingRequest;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent;
                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package in this uri has to match the app's own, or the settings
                            // screen opens for another app.
                            intent.setData(Uri.parse("package:com.belmeno.new12"));
                            startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Screen type label passed to the base class for analytics.
        return "Audio";
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returning false leaves the window colour to the base class defaults.
        return false;
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activities for up navigation come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean isParentReachable()
    {
        // Up navigation to a parent is offered only when the theme checker matches the "material"
        // theme.
        return themeHelper.check(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if access is now granted and a request is still
        // pending, the flow continues with the storage permission. Otherwise the request is
        // dropped.
        if (requestCode == ACTIVITY_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    /**
     * Control bar buttons. Play hands this playlist to the service and plays its current index, or
     * index 0 when there is no playlist. Pause and stop send service actions. Previous and next
     * act on the service when it is on this playlist, and otherwise only move this list's cursor
     * and redraw it. Shuffle toggles the stored mode, and repeat cycles it.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belmeno.new12.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belmeno.new12.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // With the service on another list, prev and next only move the highlighted track
                // here, and nothing starts playing.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the stored mode, not the playlist field, so it follows
                // preferences even before a playlist exists.
                Playlist.PlaylistMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF, then one track, then all tracks, then back to OFF, each step showing
                // its own message.
                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Builds the screen and wires the controls, restores the dialog and status state, then picks a
     * playlist source. If the manager is not already loading: an expandable playlist is loaded
     * from the saved file, and any other playlist is built straight from the resource arrays and
     * shown at once. If the manager is already loading, the activity waits for its broadcast and
     * shows the spinner while an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio193858_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout's root instead of assigning a new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // These views exist only after super.onCreate, whose base class sets the content view
        // through the setContentView override below. Later code such as playTrack relies on
        // recyclerView being set here.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
            appId = AppUtils.getAppNameResId(this);
        boolean restoreGetTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress, or an open info dialog, means the playlist must be reloaded
            // with a zero age limit below.
            restoreGetTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, before the service connects and sends a new
            // one.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Ensures a recreated activity never auto-starts track 0.
        refreshPending = false;

        if (Audio193858_PlaylistManager.isLoading(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio193858_track_types, R.array.Audio193858_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAgeMillisecs = 1000 * 60 * 60 * 24;  // 24 hours
                // A restored info dialog or lookup uses an age limit of 0 instead of 24 hours.
                if (showingTrackInfo || restoreGetTrackInfo)
                    maxAgeMillisecs = 0;
                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio193858/playlist_667374_657151_193858";
                expander = expander.fromResources(
                    this,
                    R.array.Audio193858_track_files,
                    R.array.Audio193858_track_titles,
                    R.array.Audio193858_track_descriptions,
                    R.array.Audio193858_track_types
                );
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playlistMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes these. A recreated activity keeps the flags
                // restored above.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio193858_track_types, R.array.Audio193858_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio193858_PlaylistManager.isExpanding(this))
                showProgressSpinner();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 takes the text colour from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyColorTheme(-1);
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    /**
     * Builds the two dialogs once; onPrepareDialog fills them on each showDialog. Cancelling the
     * progress dialog cancels the running lookup and removes the dialog, but only if a task
     * exists. The info dialog keeps its inflated view in trackInfoView, and both OK and cancel
     * clear showingTrackInfo so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            if (metadataTask != null)
                            {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    /**
     * Runs before each showing. For the info dialog, each section (artist, album, year, stream
     * status, description) shows its heading, divider and text only when its field is non-empty,
     * and is hidden otherwise. For the progress dialog, this is where the lookup for
     * pendingTrackItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description has been laid out.
                        // Scrolling earlier would have no content height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingTrackItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    String url = item.uri;
                    // A stream uri that differs from lastHtml gets a fresh stream metadata lookup.
                    // One that matches skips the network and shows the title with empty metadata.
                    if (isNewHtml(url))
                    {
                        pendingTrackItem = item;
                        TrackInfoTask.DataListener<TrackMetadata> listener = new TrackInfoTask.DataListener<TrackMetadata>()
                        {
                            @Override
                            public final void dataAvailable(TrackMetadata result)
                            {
                                showTrackInfo(item, result, null);
                            }

                            // A failed lookup still reaches showTrackInfo, which treats null or
                            // empty metadata as title only.
                            @Override
                            public final void dataFailed(TrackMetadata result)
                            {
                                showTrackInfo(item, result, null);
                            }

                            @Override
                            public final void dataCancelled()
                            {
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[] { url });
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty(), null);
                    }
                }
                else
                {
                    // Files and assets use tag lookups instead. A failure shows the dialog without
                    // tags.
                    pendingTrackItem = item;

                    // File and asset lookups show the tags with the title and description.
                    TrackInfoTask.DataListener<AudioMetadata> listener = new TrackInfoTask.DataListener<AudioMetadata>()
                    {
                        @Override
                        public final void dataAvailable(AudioMetadata result)
                        {
                            showTrackInfo(item, null, result);
                        }

                        @Override
                        public final void dataFailed(AudioMetadata result)
                        {
                            showTrackInfo(item, null, null);
                        }

                        @Override
                        public final void dataCancelled()
                        {
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        metadataTask = task;
                        try
                        {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // For example, folder "audio" and uri "intro.mp3" give
                            // "audio/intro.mp3". A null or empty folder uses the uri as is.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the lookup is abandoned, the pending
                            // item is cleared and the progress dialog removal is posted to run
                            // after this preparation returns.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null)
            {
                // With nothing pending, for example after a recreation whose lookup had finished,
                // the empty progress dialog is removed.
                handler.post(
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                );
            }
        }
    }


    /**
     * The share item is shown as an action with its icon, or removed when sharing is disabled. The
     * refresh item is kept only for expandable playlists, and a spinner requested earlier is
     * applied now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showProgressSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemHandled = false;

        switch (item.getItemId())
        {
        // Share text priority: the service's now-playing text (unless it is the no-track message)
        // plus the current item's shareable uri. Without a current service track, the playlist's
        // current item description is used, and with neither, the app name. For example, "Song"
        // with a remote uri becomes the listening-to string for "Song" followed by a space and the
        // uri.
        case R.id.share:
            String listening_to = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0)
                {
                    if (trackTitle.equals(getString(R.string.no_track)) == false)
                        listening_to = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri())
                {
                    if (listening_to.length() > 0)
                        listening_to += " ";
                    listening_to += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                listening_to = getItemDescription(playlist.getCurrentItem());
            }

            if (listening_to.length() == 0)
                listening_to = getString(R.string.listening_to, AppUtils.getAppName(this, appId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listening_to);
            startActivity(intent);
            itemHandled = true;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            itemHandled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding, so the refreshList that runs when the
            // expansion arrives returns to the same row.
            saveListState();
            expandPlaylist();
            itemHandled = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            // The shuffle items report false, so the base class also receives the selection after
            // the mode is set.
            itemHandled = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            itemHandled = false;
            break;

        case R.id.repeat_mode_off:
            // Repeat items are handled only when a playlist exists. Otherwise they fall through to
            // the base class.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                itemHandled = true;
            }
            else
            {
                itemHandled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemHandled = true;
            }
            else
            {
                itemHandled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemHandled = true;
            }
            else
            {
                itemHandled = false;
            }
            break;

        case R.id.goto_current_track:
                // Always answers with the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
            break;
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position and playback state each time the activity is paused.
        saveListState();
        retainingInstance = false;
    }


    /**
     * Runs setAsSound for the stored track only when the first result is a grant. The pending
     * state is cleared afterwards in every case, including for request codes passed on to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After a restart, an expandable playlist is refreshed from the manager's state: an
        // expanded one is expanded again, and a saved one is reloaded with the 24-hour age limit.
        // Other statuses leave the list alone.
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Audio193858_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(1000 * 60 * 60 * 24);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves every value onCreate reads back. The scroll offset comes from the live dialog view
     * while the info dialog is showing, so a rotation returns to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The key is written only while a lookup is pending, and onCreate uses its presence to
        // treat the lookup as in progress.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleColor)
    {
        // -1 means no swatch: the control bar keeps its background and only the text colour is
        // passed on.
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;
            LinearLayout barLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (barLayout != null)
                barLayout.setBackgroundColor(toolbarColor);
        }

        // titleColor can also be -1, which makes applyColorTheme fall back to the toolbar theme's
        // text colour.
        applyColorTheme(titleColor);
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so they reflect the latest button toggles. Unknown repeat modes check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int itemId;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.PlaylistMode mode = loadShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;
                else
                    itemId = R.id.shuffle_mode_on;
                item = submenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onDestroy()
    {
        // Cancels a lookup still running, so its listener cannot post a dialog for a destroyed
        // activity, and drops the pending item and the service reference.
        super.onDestroy();

        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }
}
