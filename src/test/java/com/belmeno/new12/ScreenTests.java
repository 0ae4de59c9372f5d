package com.belmeno.new12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the audio screens' tests share: the device around a screen, as the system and the user act on it. */
final class ScreenTests {

    /**
     * The services a screen starts, run here as the system runs them, with the broadcasts they send,
     * and the user's taps and menu choices, each followed by what it sets off.
     */
    static class Device {
        private final Application app = RuntimeEnvironment.getApplication();
        private final Consumer<Intent> manager;
        /** Takes what is started for SetRingtoneService: by default a new service handles it, as the system's would. */
        Consumer<Intent> ringtones = intent -> Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        /** The last part of each action a service was started with (of its class, for an intent without one), in order. */
        final List<String> started = new ArrayList<>();
        /** The same for the screen's playlist manager alone. */
        final List<String> managerActions = new ArrayList<>();
        private AudioService audio;

        /** The manager handles what is started for any service other than AudioService and SetRingtoneService. */
        Device(Consumer<Intent> manager) {
            this.manager = manager;
        }

        /** Plays every data source as 5 s of audio, runs async tasks at once, and binds a new AudioService as the system would. */
        AudioService bind() {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            audio = Robolectric.buildService(AudioService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
            return audio;
        }

        /** Starts the screen as the launcher does, and runs what it asks of the services. */
        <T extends Activity> ActivityController<T> open(Class<T> screen) {
            ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
            run();
            return controller;
        }

        /** Hands each intent a screen started to its service, and delivers their answers, until nothing is left. */
        void run() {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
                String name = intent.getComponent().getClassName();
                String action = (intent.getAction() == null ? name : intent.getAction()).replaceAll(".*\\.", "");
                started.add(action);
                if (name.equals(AudioService.class.getName())) {
                    audio.onStartCommand(intent, 0, 1);
                }
                else if (name.equals(SetRingtoneService.class.getName())) {
                    ringtones.accept(intent);
                }
                else {
                    managerActions.add(action);
                    manager.accept(intent);
                }
            }
        }

        void tap(View view) {
            view.performClick();
            run();
        }

        void click(Activity screen, int id) {
            tap(screen.findViewById(id));
        }

        /** Taps a row of the laid-out list. */
        void tapRow(Activity screen, int row) {
            tap(list(screen).getChildAt(row));
        }

        /** Picks an item of the toolbar's menu. */
        void menu(AndromoActivity screen, int id) {
            screen.toolbar.getMenu().performIdentifierAction(id, 0);
            run();
        }

        /** Hands the screen an options item of the id, a bare one rather than the toolbar's. */
        void select(Activity screen, int id) {
            screen.onOptionsItemSelected(new RoboMenuItem(id));
            run();
        }

        void clickMenuItem(Activity screen, int id) {
            shadowOf(screen).clickMenuItem(id);
            run();
        }

        /** Long-presses the row and picks the entry of the group from the context menu it builds. */
        void contextMenu(Activity screen, int group, int position) {
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            row(screen, position).createContextMenu(menu);
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getGroupId() == group) {
                    screen.onContextItemSelected(menu.getItem(i));
                }
            }
            run();
        }

        /** Picks a row's context menu item, whose group is the action and whose id the row. */
        void rowMenu(Activity screen, int group, int row) {
            RoboMenuItem item = new RoboMenuItem(row);
            item.setGroupId(group);
            screen.onContextItemSelected(item);
            run();
        }

        /** Long-presses a row of the laid-out list and picks the named entry of the menu dialog it shows. */
        void choose(Activity screen, int row, String entry) {
            list(screen).getChildAt(row).performLongClick();
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
                if (entry.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                    shadowOf(menu).clickOnItem(i);
                }
            }
            run();
        }

        /** The track info dialog's visible texts of the ids, each followed by "|"; OK closes it. */
        String trackInfo(Activity screen, int position, int... ids) {
            contextMenu(screen, 6, position);
            Dialog dialog = ShadowDialog.getLatestDialog();
            StringBuilder shown = new StringBuilder();
            for (int id : ids) {
                TextView view = dialog.findViewById(id);
                shown.append(view.getVisibility() == View.VISIBLE ? view.getText() + "|" : "");
            }
            tap(((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
            removeTrackInfo(screen);
            return shown.toString();
        }

        /** Asks for a row's track info afresh from the row menu; gives the dialog shown last. */
        Dialog trackInfoDialog(Activity screen, int position) {
            removeTrackInfo(screen);
            rowMenu(screen, 6, position);
            return ShadowDialog.getLatestDialog();
        }

        /** Asks for a row's track info afresh from its long-press menu; gives the showing dialog's view. */
        View trackInfoView(Activity screen, int row) {
            removeTrackInfo(screen);
            choose(screen, row, "Track info");
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            return dialog.getWindow().getDecorView();
        }
    }

    /**
     * Drops the screen's track info dialog. Android prepares a managed dialog at every showDialog,
     * Robolectric only when it creates one, so the next lookup gets a new one.
     */
    static void removeTrackInfo(Activity screen) {
        screen.removeDialog(2);
    }

    /** A row as the list holds it (the screen is tall enough for every row). */
    static View row(Activity screen, int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The screen's list, laid out on a 480 x 800 screen, a row to a child. */
    static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The text of the dialog's view, or null when it does not show. */
    static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The text the screen sent to share. */
    static String sharedText(Activity screen) {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The stand-in stream host on the port the track arrays name; another worktree's test may hold it a while. */
    static StreamServer serve() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                StreamServer server = new StreamServer(StreamServer.PORT);
                server.start();
                return server;
            } catch (BindException e) {
                if (tries == 300) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Mounted external storage, with the permissions granted. */
    static void mountStorage(String... granted) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
    }

    /** Installs the device's media store. */
    static MediaStoreRows mediaStore() {
        return Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
    }

    /** The device's media store, which Robolectric lacks: it keeps the rows recorded, numbered from 1. */
    public static class MediaStoreRows extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /** The row recorded under the uri. */
        ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        ContentValues last() {
            return rows.get(rows.size() - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
