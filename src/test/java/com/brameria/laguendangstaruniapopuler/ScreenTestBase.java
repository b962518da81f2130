package com.brameria.laguendangstaruniapopuler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What every screen test shares: the screen opened from the launcher, a server on this machine
 * (127.0.0.1:18540) for the remote playlist and the streams' /7.html status page, the services the
 * screen starts run in turn, and the screen's rows, context menu and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase<T extends Activity> {

    static final String P = "com.brameria.laguendangstaruniapopuler.";

    final Context app = RuntimeEnvironment.getApplication();
    private final Class<T> screenClass;
    HttpServer server;
    /** The HTTP status of the /7.html page; any other than 200 fails the stream lookup. */
    volatile int statusCode = 200;
    AudioService audioService;
    ActivityController<T> controller;
    T screen;
    /** Services the screen started that the test keeps for itself (SetRingtoneService). */
    final List<Intent> otherServices = new ArrayList<Intent>();

    ScreenTestBase(Class<T> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void openFromLauncher() throws Exception {
        server = PlaylistManagerTest.serve(exchange -> {
            byte[] m3u = "#EXTINF:-1,Live One\nhttp://localhost:18540/live\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, m3u.length);
            exchange.getResponseBody().write(m3u);
            exchange.close();
        });
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(statusCode, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(100000, 100);
            }
        });
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));

        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screenClass));
        controller = Robolectric.buildActivity(screenClass, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        settle();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        settle();
        audioService.onDestroy();
        server.stop(0);
        DataSource.reset();
    }

    /** Runs what the screen started (playlist manager requests, playback commands) until all is quiet. */
    @SuppressWarnings("unchecked")
    void settle() {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return;
            }
            String service = intent.getComponent().getClassName();
            if (service.endsWith("_PlaylistManager")) {
                try {
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(service), intent)
                            .create().handleIntent().destroy();
                }
                catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            else if (service.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            }
            else {
                otherServices.add(intent);
            }
        }
    }

    /** Waits for a background lookup to hand its result to the main thread. */
    Dialog awaitDialog(Class<?> type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens a row's context menu and picks the item of the given group. */
    void contextMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no group " + group + " in the context menu");
    }

    void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** The options menu, as the action bar holds it. */
    static Menu menuIn(View view) {
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = menuIn(((ViewGroup) view).getChildAt(i));
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }
}
