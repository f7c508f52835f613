/*
 * Tests ExoPlayerService through its public calls, its notification buttons, PlayerActivity and
 * phone-state broadcasts. Host binds the service so that the activity reaches this instance. Local
 * tracks are zero-filled files stored in the download database. Streams come from an HTTP server
 * that starts on first use and records the User-Agent. A notification click is replayed by drawing
 * the foreground notification, clicking one of its views and passing the recorded start to
 * onStartCommand. The main looper runs through await or idleFor, and idleFor also moves on the
 * clock that positions are checked against.
 */
package com.velratec.meggyzmusikmp3.service;

import static com.velratec.meggyzmusikmp3.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velratec.meggyzmusikmp3.Host;
import com.velratec.meggyzmusikmp3.PlayerActivity;
import com.velratec.meggyzmusikmp3.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.DownloadDatabase;
import unnamed.RecentTracksDatabase;
import unnamed.Track;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created and bound for each test, so a PlayerActivity built in a test connects to this
     * instance.
     */
    private final ExoPlayerService service = Host.playerService();
    private HttpServer server;
    private String userAgent;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** A track downloaded earlier: bytes long (16 bytes a millisecond), stored with its local path. */
    private Track downloaded(long id, String title, int bytes) throws IOException {
        File file = new File(app.getFilesDir(), title);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        // The remote URL is stored as well, so the track can be found by its URL as well as by its
        // id.
        Track track = new Track(id, title, "http://127.0.0.1:9/" + title);
        track.setPath(file.getPath());
        DownloadDatabase downloads = new DownloadDatabase(app);
        downloads.open();
        downloads.addTrack(track);
        downloads.close();
        return track;
    }

    /** A URL on a local server: /missing answers 404, anything else 16000 bytes. */
    private String served(String path) throws IOException {
        // Starts the server on first use only; tearDown stops it only when it exists.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                boolean missing = exchange.getRequestURI().getPath().equals("/missing");
                // -1 means no body for the 404; the 16000 bytes otherwise give the 1000 ms
                // duration the playlist test expects for its stream.
                exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : 16000);
                if (!missing) exchange.getResponseBody().write(new byte[16000]);
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Notification shown() {
        return shadowOf(service).getLastForegroundNotification();
    }

    /** Clicks a button of the notification; the host hands the start on to the service. */
    private void click(int button) {
        Host.draw(shown()).findViewById(button).performClick();
        // Every click is handed on with start id 1.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    private void ready() throws InterruptedException {
        // Playing and no longer buffering: a track has loaded and is running.
        await(10, () -> service.isPlaying() && !service.isBuffering());
    }

    private ArrayList<Track> playlist(int size) throws IOException {
        ArrayList<Track> tracks = new ArrayList<>();
        // Ids run from 1 to size and titles from track0. Each 1600-byte track lasts 100 ms, so a
        // 100 ms idle reaches its end.
        for (int i = 0; i < size; i++) tracks.add(downloaded(i + 1, "track" + i, 1600));
        return tracks;
    }

    /** The phone's call state changes to this. */
    private void call(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        // The idle delivers the broadcast before the test reads the state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPlaylistStreamFromPositionAndSavesItAsRecent() throws Exception {
        ArrayList<Track> playlist = new ArrayList<>(Arrays.asList(downloaded(1, "one", 1600),
                new Track(2, "two", served("/two"))));
        // Position 1 picks the streamed track two, so the local track one is not played first.
        Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra(PlayerActivity.EXTRA_PLAYLIST, playlist).putExtra(PlayerActivity.EXTRA_POSITION, 1)).setup();
        await(10, () -> service.getCurrentTrack() != null);
        assertEquals("com.velratec.meggyzmusikmp3.service.startforeground", shadowOf(app).getAllStartedServices().get(1).getAction());
        assertEquals("two", Host.trackName(shown()));
        ready();
        assertTrue(Host.showsPause(shown()));
        // The request for /two carries the player's User-Agent.
        assertTrue(userAgent.startsWith("AndroidPlayerStream/1.0"));
        assertEquals(NotificationManager.IMPORTANCE_LOW, ((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotificationChannel("channel_01").getImportance());
        assertEquals(1000, service.getDuration());
        RecentTracksDatabase recent = new RecentTracksDatabase(app);
        recent.open();
        // The played track is stored in the recent database under its id.
        assertEquals("two", recent.findTrack(2).getTitle());
        recent.close();
    }

    @Test
    public void resolvesDownloadsByIdOrUrlAndBareIdsToSoundCloud() throws Exception {
        Track local = downloaded(7, "local", 16);
        // Found by id even though the URL differs.
        assertEquals(local.getPath(), service.resolveStreamUrl(new Track(7, "local", "elsewhere")));
        // With the id -111 the lookup falls back to the URL.
        assertEquals(local.getPath(), service.resolveStreamUrl(new Track(-111, "local", local.getUrl())));
        // A URL with no stored download is used as it is.
        assertEquals("http://host/a.mp3", service.resolveStreamUrl(new Track(-111, "a", "http://host/a.mp3")));
        // A value that is neither stored nor a URL becomes a SoundCloud stream URL with the client
        // id appended.
        assertEquals("https://api.soundcloud.com/tracks/12345/stream?client_id=",
                service.resolveStreamUrl(new Track(8, "cloud", "12345")));
    }

    @Test
    public void togglesPlayPauseFromClientAndNotification() throws Exception {
        service.playTrack(downloaded(3, "single", 16000));
        service.togglePlayPause();
        service.togglePlayPause(); // paused while it still loads
        // The first toggle played and the second paused while the track loaded; once loaded it
        // stays paused.
        await(10, () -> !service.isBuffering());
        assertFalse(service.isPlaying());
        service.togglePlayPause();
        ready();
        service.togglePlayPause();
        assertFalse(service.isPlaying());
        assertFalse(Host.showsPause(shown()));
        click(R.id.status_bar_play);
        assertTrue(service.isPlaying());
        assertTrue(Host.showsPause(shown()));
        click(R.id.status_bar_next); // no playlist to move through
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextAndPreviousWrapAndShuffleNeverRepeats() throws Exception {
        // Starts at the last of three tracks: next wraps to 0, previous goes back to 2, and the
        // service is not stopped.
        service.playPlaylist(playlist(3), 2);
        click(R.id.status_bar_next);
        assertEquals(0, service.getCurrentIndex());
        click(R.id.status_bar_prev);
        assertEquals(2, service.getCurrentIndex());
        assertFalse(shadowOf(service).isStoppedBySelf());
        ready();
        service.playPlaylist(playlist(2), 0);
        // With two tracks and shuffle on, every next has to pick the other track, 20 times in a
        // row.
        service.setShuffle(true);
        for (int i = 0; i < 20; i++) {
            int before = service.getCurrentIndex();
            service.playNext();
            assertNotEquals(before, service.getCurrentIndex());
        }
    }

    @Test
    public void atTheEndRepeatsContinuesOrStops() throws Exception {
        service.playPlaylist(playlist(2), 0);
        ready();
        service.setRepeatMode(2);
        // Each 100 ms idle runs a track to its end. Mode 2 should stay on index 0 and keep
        // playing, mode 1 should move on to index 1, and mode 0 should stop at the last track with
        // the play icon shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, service.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, service.getCurrentIndex());
        ready();
        service.setRepeatMode(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, service.getCurrentIndex());
        assertFalse(service.isPlaying());
        assertFalse(Host.showsPause(shown()));
    }

    @Test
    public void collapseStopsEverythingAndStartForegroundRedraws() throws Exception {
        service.playTrack(downloaded(3, "single", 16000));
        ready();
        // Collapse is expected to pause, leave the foreground and stop the service, after which a
        // toggle no longer starts playback.
        click(R.id.status_bar_collapse);
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.togglePlayPause();
        assertFalse(service.isPlaying());
        Notification collapsed = shown();
        // A startforeground start after the collapse puts up a new notification for the same
        // track.
        service.onStartCommand(new Intent("com.velratec.meggyzmusikmp3.service.startforeground"), 0, 2);
        assertNotSame(collapsed, shown());
        assertEquals("single", Host.trackName(shown()));
    }

    @Test
    public void phoneCallPausesAndItsEndResumesUnlessPausedBefore() throws Exception {
        service.playTrack(downloaded(3, "single", 16000));
        ready();
        // Ringing pauses and idle resumes, but only when the track was playing before the call.
        call(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(service.isPlaying());
        call(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(service.isPlaying());
        service.togglePlayPause();
        call(TelephonyManager.EXTRA_STATE_RINGING);
        call(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(service.isPlaying());
    }

    @Test
    public void playsSingleTrackWhoseSeekPositionAndDurationFollowThePlayer() throws Exception {
        service.playTrack(downloaded(3, "single", 16000));
        assertTrue(service.isBuffering());
        ready();
        assertEquals("single", Host.trackName(shown()));
        // idleFor moves the clock, so the position follows it: 200 after 200 ms, and after
        // seekTo(500) and a pause, another 200 ms leaves it at 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(200, service.getCurrentPosition());
        service.seekTo(500);
        service.togglePlayPause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(500, service.getCurrentPosition());
        assertEquals(1000, service.getDuration());
    }

    @Test
    public void streamThatCannotBeFetchedEndsPlayback() throws Exception {
        // A 404 and a URL where the connection fails: each is expected to end with playback off, a
        // new notification and the service stopped.
        for (String url : new String[]{served("/missing"), "http://127.0.0.1:9/refused"}) {
            service.playTrack(new Track(4, "broken", url));
            Notification buffering = shown();
            await(10, () -> !service.isBuffering());
            assertFalse(service.isPlaying());
            assertNotSame(buffering, shown());
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void notificationTapOpensPlayerWithCurrentTitle() throws Exception {
        service.playTrack(downloaded(3, "single", 16000));
        ready();
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(shown().contentIntent).getSavedIntent()).setup().get();
        // The idle lets the binding connect, so onServiceConnected sets the title before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("single", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
