/*
 * Runs the same scenarios against six playlist manager services whose members have different
 * names. Each Manager entry wraps one service's load-intent factory, worker method, status reader
 * and static playlist getter and setter as functions. Every step creates the service with
 * Robolectric and calls onHandleIntent directly on the test thread. It then idles the main looper
 * and compares the broadcasts received, reduced to text such as "ERROR ERROR_SAVING", with the
 * expected ones. Stored status and the static playlist, also shared with AudioService.playlist,
 * are checked after steps, and each assertion message is the manager's id so a failure names the
 * manager.
 */
package com.draderen.onedirectiondailyoffical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extra name prefix of five managers; the 472459 entry gives its own.
     */
    private static final String EXTRA = "com.example.onedirectiondailyoffical.PlaylistManager.extra.";

    /** One manager under the names it gives its actions, extras and static queries. */
    private static final class Manager {
        final String id;
        final Class<? extends IntentService> type;
        /**
         * Ends in a dot; action. or broadcast. and a name are appended to it.
         */
        final String prefix;
        final String extra;
        final BiFunction<Context, String, Intent> loadIntent;
        /**
         * Each entry casts to its own class, since onHandleIntent is reached through the concrete
         * type.
         */
        final BiConsumer<IntentService, Intent> handle;
        /**
         * Reads the stored status through the application.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Getter and setter of the manager's static current playlist.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;

        Manager(String id, Class<? extends IntentService> type, String prefix, String extra,
                BiFunction<Context, String, Intent> loadIntent, BiConsumer<IntentService, Intent> handle,
                Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent) {
            this.id = id;
            this.type = type;
            this.prefix = prefix;
            this.extra = extra;
            this.loadIntent = loadIntent;
            this.handle = handle;
            this.status = status;
            this.current = current;
            this.setCurrent = setCurrent;
        }
    }

    /**
     * For 471013 the prefix is ACTION_LOAD with action.LOAD removed, so an action p.action.LOAD
     * gives p.; the others ask the class for it.
     */
    private static final List<Manager> MANAGERS = Arrays.asList(
            new Manager("471013", Audio471013_PlaylistManager.class,
                    Audio471013_PlaylistManager.ACTION_LOAD.replace("action.LOAD", ""), EXTRA,
                    Audio471013_PlaylistManager::createLoadIntent,
                    (s, i) -> ((Audio471013_PlaylistManager) s).onHandleIntent(i),
                    Audio471013_PlaylistManager::getStatus, Audio471013_PlaylistManager::getCurrentPlaylist,
                    Audio471013_PlaylistManager::setCurrentPlaylist),
            new Manager("472452", Audio472452_PlaylistManager.class,
                    Audio472452_PlaylistManager.getActionPrefix(), EXTRA,
                    Audio472452_PlaylistManager::createLoadIntent,
                    (s, i) -> ((Audio472452_PlaylistManager) s).onHandleIntent(i),
                    Audio472452_PlaylistManager::readStatus, Audio472452_PlaylistManager::getLoadedPlaylist,
                    Audio472452_PlaylistManager::setLoadedPlaylist),
            new Manager("472455", Audio472455_PlaylistManager.class,
                    Audio472455_PlaylistManager.getPrefix(), EXTRA,
                    Audio472455_PlaylistManager::createLoadIntent,
                    (s, i) -> ((Audio472455_PlaylistManager) s).onHandleIntent(i),
                    Audio472455_PlaylistManager::readStoredStatus, Audio472455_PlaylistManager::getCurrentPlaylist,
                    Audio472455_PlaylistManager::setCurrentPlaylist),
            new Manager("472457", Audio472457_PlaylistManager.class,
                    Audio472457_PlaylistManager.prefixName(), EXTRA,
                    Audio472457_PlaylistManager::createLoadIntent,
                    (s, i) -> ((Audio472457_PlaylistManager) s).onHandleIntent(i),
                    Audio472457_PlaylistManager::readStatus, Audio472457_PlaylistManager::getCurrentPlaylist,
                    Audio472457_PlaylistManager::setCurrentPlaylist),
            new Manager("472459", Audio472459_PlaylistManager.class,
                    Audio472459_PlaylistManager.getActionPrefix(),
                    "com.appmaker.onedirectiondailyoffical.PlaylistManager.extra.",
                    Audio472459_PlaylistManager::createLoadIntent,
                    (s, i) -> ((Audio472459_PlaylistManager) s).onHandleIntent(i),
                    Audio472459_PlaylistManager::readStatus, Audio472459_PlaylistManager::getLoadedPlaylist,
                    Audio472459_PlaylistManager::setLoadedPlaylist),
            new Manager("472461", Audio472461_PlaylistManager.class,
                    Audio472461_PlaylistManager.getPrefix(), EXTRA,
                    Audio472461_PlaylistManager::createLoadIntent,
                    (s, i) -> ((Audio472461_PlaylistManager) s).onHandleIntent(i),
                    Audio472461_PlaylistManager::readStatus, Audio472461_PlaylistManager::getCurrentPlaylist,
                    Audio472461_PlaylistManager::setCurrentPlaylist));

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built by start, destroyed after each test; one test may start several
     * services per manager.
     */
    private final List<ServiceController<? extends IntentService>> services = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();

    @After
    public void destroyServices() {
        for (ServiceController<? extends IntentService> service : services) {
            service.destroy();
        }
    }

    /** The service as Android creates it, with a receiver for the manager's broadcasts. */
    private IntentService start(Manager m) {
        ServiceController<? extends IntentService> controller = Robolectric.buildService(m.type).create();
        services.add(controller);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first keeps a single registration, so each start replaces the previous
        // manager's actions and nothing is recorded twice.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create has run, not onStartCommand, so run drives onHandleIntent itself on the test
        // thread.
        return controller.get();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    private Intent intent(Manager m, String action, String filename) {
        // An explicit intent for the manager's class, with action prefix + action. + a name such
        // as SAVE.
        Intent intent = new Intent(m.prefix + "action." + action, null, app, m.type);
        return intent.putExtra(m.extra + "FILENAME", filename);
    }

    /** Runs one request on the service's worker method; gives the broadcasts' kinds and status extras. */
    private String run(Manager m, IntentService service, Intent intent) {
        // Clearing first means the result and lastExtra see only this request's broadcasts.
        received.clear();
        m.handle.accept(service, intent);
        // Local broadcasts are delivered on the main looper, so idling it moves them into received
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each broadcast becomes its action without prefix + broadcast., plus a space and the
        // STATUS extra if present. The broadcasts are then joined with a comma and a space. A
        // PLAYLIST_EXPANDED without status followed by a PLAYLIST_SAVED gives "PLAYLIST_EXPANDED,
        // PLAYLIST_SAVED".
        return received.stream().map(i -> i.getAction().substring((m.prefix + "broadcast.").length())
                + (i.hasExtra(m.extra + "STATUS") ? " " + i.getStringExtra(m.extra + "STATUS") : ""))
                .collect(Collectors.joining(", "));
    }

    private String lastExtra(Manager m, String name) {
        // Reads the last broadcast of the latest run; throws if that run sent none.
        return received.get(received.size() - 1).getStringExtra(m.extra + name);
    }

    private static Playlist playlist(String id) {
        // Only id, name and title are set; title is checked after loading and name after expanding
        // then loading.
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.name = "name" + id;
        playlist.title = "title" + id;
        return playlist;
    }

    @Test
    public void saveAndLoadKeepThePlaylistAndTellMissingAndStaleFiles() throws Exception {
        for (Manager m : MANAGERS) {
            IntentService service = start(m);
            m.setCurrent.accept(playlist(m.id));
            // Saving the current playlist to the file saved gives PLAYLIST_SAVED without status,
            // and the status SAVED is stored.
            assertEquals(m.id, "PLAYLIST_SAVED", run(m, service, intent(m, "SAVE", "saved")));
            assertEquals(m.id, PlaylistStatus.SAVED, m.status.apply(app));
            // An empty file name makes saving fail with ERROR_SAVING.
            assertEquals(m.id, "ERROR ERROR_SAVING", run(m, service, intent(m, "SAVE", "")));
            assertEquals(m.id, PlaylistStatus.ERROR_SAVING, m.status.apply(app));

            // Clearing the static playlist first shows the next load sets it from the file.
            m.setCurrent.accept(null);
            assertEquals(m.id, "PLAYLIST_LOADED", run(m, service, m.loadIntent.apply(app, "saved")));
            assertEquals(m.id, m.id, lastExtra(m, "PLAYLIST_ID"));
            assertEquals(m.id, "title" + m.id, m.current.get().title);
            assertSame(m.id, m.current.get(), AudioService.playlist);
            assertEquals(m.id, PlaylistStatus.FRESH, m.status.apply(app));

            assertEquals(m.id, "PLAYLIST_NOT_LOADED NOT_FOUND", run(m, service, m.loadIntent.apply(app, "missing")));
            assertEquals(m.id, PlaylistStatus.NOT_FOUND, m.status.apply(app));

            // Sleeping 5 ms makes the saved file older than the 1 ms MAX_AGE_MILLISECS given next,
            // so the expected result is STALE, not a load.
            Thread.sleep(5);
            Intent stale = m.loadIntent.apply(app, "saved").putExtra(m.extra + "MAX_AGE_MILLISECS", 1L);
            assertEquals(m.id, "PLAYLIST_NOT_LOADED STALE", run(m, service, stale));
            assertEquals(m.id, PlaylistStatus.STALE, m.status.apply(app));
        }
    }

    @Test
    public void expandAddsTheScreensTracksAndSavesThem() {
        Resources res = app.getResources();
        for (Manager m : MANAGERS) {
            // Resource ids of audio<id>_files, _titles, _descriptions and _types, found by name;
            // getIdentifier gives 0 for a missing array.
            int[] arrays = new int[4];
            String[] names = {"files", "titles", "descriptions", "types"};
            for (int i = 0; i < 4; i++) {
                arrays[i] = res.getIdentifier("audio" + m.id + "_" + names[i], "array", app.getPackageName());
            }
            Intent expand = intent(m, "EXPAND", "expanded")
                    .putExtra(m.extra + "FILES_RES_ID", arrays[0])
                    .putExtra(m.extra + "TITLES_RES_ID", arrays[1])
                    .putExtra(m.extra + "DESCRIPTIONS_RES_ID", arrays[2])
                    .putExtra(m.extra + "TRACK_TYPES_RES_ID", arrays[3])
                    .putExtra(m.extra + "SAVE_AFTER_EXPANDING", true);
            // The same EXPAND intent is used twice below, once without a playlist and once with
            // one.
            IntentService service = start(m);
            m.setCurrent.accept(null);
            // With no current playlist, expanding is expected to end in an ERROR broadcast with
            // ERROR_EXPANDING.
            assertEquals(m.id, "ERROR ERROR_EXPANDING", run(m, service, expand));
            assertEquals(m.id, PlaylistStatus.ERROR_EXPANDING, m.status.apply(app));

            m.setCurrent.accept(playlist(m.id));
            // Expanding sends PLAYLIST_EXPANDED, then PLAYLIST_SAVED because SAVE_AFTER_EXPANDING
            // is true, in that order.
            assertEquals(m.id, "PLAYLIST_EXPANDED, PLAYLIST_SAVED", run(m, service, expand));
            assertEquals(m.id, PlaylistStatus.SAVED, m.status.apply(app));
            assertSame(m.id, m.current.get(), AudioService.playlist);

            // Loading the file back after clearing the playlist shows the expanded tracks were
            // written to expanded, not only kept in memory.
            m.setCurrent.accept(null);
            assertEquals(m.id, "PLAYLIST_LOADED", run(m, service, m.loadIntent.apply(app, "expanded")));
            Playlist loaded = m.current.get();
            assertEquals(m.id, "name" + m.id, loaded.name);
            assertArrayEquals(m.id, res.getStringArray(arrays[0]), loaded.segments);
            assertArrayEquals(m.id, res.getStringArray(arrays[1]), loaded.segmentTitles);
            assertArrayEquals(m.id, res.getStringArray(arrays[2]), loaded.segmentDescriptions);
            // Types are compared with a fixed list, not the types resource, so every manager's
            // arrays must yield file, file, stream.
            assertArrayEquals(m.id, new String[] {"file", "file", "stream"}, loaded.segmentTypes);
        }
    }

    @Test
    public void cancelledServiceEndsItsLoadAndExpansion() {
        for (Manager m : MANAGERS) {
            m.setCurrent.accept(playlist(m.id));
            // A first service saves a playlist to saved, so the load below has a file to find.
            run(m, start(m), intent(m, "SAVE", "saved"));
            m.setCurrent.accept(null);

            IntentService service = start(m);
            // The cancel arrives through onStartCommand, as Android delivers a start request,
            // before run calls the worker for the load.
            service.onStartCommand(intent(m, "CANCEL", null), 0, 1);
            assertEquals(m.id, "ERROR CANCELLED_LOADING", run(m, service, m.loadIntent.apply(app, "saved")));
            // The cancelled load leaves the static playlist null.
            assertNull(m.id, m.current.get());
            assertEquals(m.id, PlaylistStatus.CANCELLED_LOADING, m.status.apply(app));

            m.setCurrent.accept(playlist(m.id));
            // The same service, still cancelled, ends an expansion with CANCELLED_EXPANDING and
            // names the playlist's id in the broadcast.
            assertEquals(m.id, "ERROR CANCELLED_EXPANDING", run(m, service, intent(m, "EXPAND", "")));
            assertEquals(m.id, m.id, lastExtra(m, "PLAYLIST_ID"));
        }
    }
}
