/*
 * Opens each AudioActivity screen under Robolectric against an HttpServer on localhost:8642 that
 * serves files from stubs/tracks. It checks playlist expansion and saving, the track-info dialog
 * opened by a long press, the toast shown when a track cannot be fetched, and that playback stops
 * when info is asked. SCREENS pairs each activity with the text its dialog shows for track 0, with
 * the title first and the artist second. Track 2 is a live stream on every screen. refuse makes
 * the server answer 404 to every request, and serve clears it before each test.
 */
package com.draderen.onedirectiondailyoffical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {

    /** A screen and what dialog 2 shows for its first, tagged track besides the tags. */
    private static final class Screen {
        final Class<? extends AudioActivity> type;
        final List<String> info;

        Screen(Class<? extends AudioActivity> type, String... info) {
            this.type = type;
            this.info = Arrays.asList(info);
        }
    }

    /**
     * The port here must match the one startServer binds.
     */
    private static final String TRACK = "http://localhost:8642/track";
    private static final List<Screen> SCREENS = Arrays.asList(
            new Screen(Audio471013.class, "Morning Song", "The Daily Five", "First Light", "A bright tune to start the day."),
            new Screen(Audio472452.class, "Evening Song", "The Daily Five", "First Light", "A slow tune for the evening."),
            new Screen(Audio472455.class, "Night Song", "Four Corners", "Late Hours", "2016", TRACK + "3.mp3"),
            new Screen(Audio472457.class, "Morning Song", "The Daily Five", "First Light", "2014", "A bright tune to start the day."),
            new Screen(Audio472459.class, "Evening Song", "The Daily Five", "First Light", "Studio take", TRACK + "2.mp3"),
            new Screen(Audio472461.class, "Night Song", "Four Corners", "Late Hours", "2016", TRACK + "3.mp3"));

    private static HttpServer server;
    /**
     * Volatile because tests set it on their own thread while the server's handler thread reads
     * it.
     */
    private static volatile boolean refuse;
    private final Application app = RuntimeEnvironment.getApplication();

    /** The tracks' server, at the address the screens' arrays name. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 8642), 0);
        server.createContext("/", exchange -> {
            // Only the last path segment picks the file, so a request for /x/track2.mp3 is served
            // from stubs/tracks/track2.mp3, resolved against the working directory.
            String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
            if (refuse) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(Paths.get("stubs", "tracks", name));
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing ends the exchange on both branches, including the 404.
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void serve() {
        refuse = false;
    }

    /** Opens the screen as Android does and runs the playlist requests it makes. */
    private AudioActivity open(Screen screen) throws Exception {
        AudioActivity activity = Robolectric.buildActivity(screen.type).setup().get();
        // Runs the services the activity started while it was being set up, so the playlist is
        // ready before the test goes on.
        ScreenHost.runStartedServices(app);
        return activity;
    }

    private static View track(AudioActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.tracks);
        // RecyclerView creates its child views only during layout, so the list is measured and
        // laid out at 480 by 800 before getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private static String title(View track) {
        return ((TextView) track.findViewById(android.R.id.text1)).getText().toString();
    }

    private static String waitForInfo() throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s), while a progress dialog is the latest
        // one. Each pass idles the main looper so results posted from worker threads can replace
        // it.
        for (int i = 0; i < 500 && (ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.track_info)).getText().toString();
    }

    @Test
    public void firstOpenExpandsAndSavesThePlaylistAndTheNextLoadsIt() throws Exception {
        for (Screen screen : SCREENS) {
            AudioActivity activity = Robolectric.buildActivity(screen.type).setup().get();
            activity.setPlaylist(null);
            // A first open runs two services, and the playlist file must exist afterwards.
            // Reopening the same screen runs only one.
            assertEquals(2, ScreenHost.runStartedServices(app));
            // Each playlist holds three items: the two tracks and the live stream.
            assertEquals(3, activity.items.size());
            assertEquals(screen.info.get(0), title(track(activity, 0)));
            assertEquals("Live stream", title(track(activity, 2)));
            // substring(5) drops the "Audio" prefix, so Audio471013 must have written
            // audio471013.playlist.
            assertTrue(app.getFileStreamPath("audio" + activity.getClass().getSimpleName().substring(5) + ".playlist").exists());

            activity = Robolectric.buildActivity(screen.type).setup().get();
            activity.setPlaylist(null);
            assertEquals(1, ScreenHost.runStartedServices(app));
            assertEquals(3, activity.items.size());
        }
    }

    @Test
    public void longPressShowsTheTagsOfATrackOrTheFieldsOfAStream() throws Exception {
        for (Screen screen : SCREENS) {
            AudioActivity activity = open(screen);
            track(activity, 0).performLongClick();
            // The progress dialog appears at once, before the track's tags have been read.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            String info = waitForInfo();
            for (String field : screen.info) {
                assertTrue(screen.type.getSimpleName() + " shows " + field + " in " + info, info.contains(field));
            }

            track(activity, 2).performLongClick();
            info = waitForInfo();
            // A stream's dialog starts with its name and must not show track 0's artist.
            assertTrue(info.startsWith("Live stream"));
            assertFalse(info.contains(screen.info.get(1)));
        }
    }

    @Test
    public void aTrackThatCannotBeHadShowsTheToast() throws Exception {
        // With every request refused, the track's file download fails.
        refuse = true;
        for (Screen screen : SCREENS) {
            AudioActivity activity = open(screen);
            track(activity, 1).performLongClick();
            // Dialog 3 is shown while the fetch runs, then removed when it fails, which the null
            // lookup below checks.
            assertTrue(shadowOf(activity).getDialogById(3).isShowing());
            for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getDialogById(3));
            // Reset so the next screen's wait does not see this toast.
            ShadowToast.reset();
        }
    }

    @Test
    public void aTappedTrackPlaysUntilTrackInfoIsAsked() throws Exception {
        for (Screen screen : SCREENS) {
            AudioActivity activity = open(screen);
            // Registers a 1500 ms duration with no preparation delay for track 0's path, so the
            // shadow player can prepare and play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.items.get(0).path), new ShadowMediaPlayer.MediaInfo(1500, 0));
            track(activity, 0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            MediaPlayer player = activity.player;
            assertTrue(player.isPlaying());

            // A long press must release the player: the field becomes null and the old player ends
            // in the END state.
            track(activity, 2).performLongClick();
            assertNull(activity.player);
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }
}
