/*
 * Tests AudioDownloadService against a local HTTP server, calling onStartCommand directly with
 * rising start ids. Results are read from the service's broadcasts, the notification manager, the
 * download folder and the download database. The server counts requests per path and answers
 * /missing with 404 and any other path with 40000 zero bytes. /slow holds after its first 2000
 * bytes until the resume latch opens, so a test can act while a download runs. handled waits until
 * the service has stopped itself with the latest start id, which the tests take as every start
 * handled.
 */
package com.velratec.meggyzmusikmp3.service;

import static com.velratec.meggyzmusikmp3.Host.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.velratec.meggyzmusikmp3.DownloadProgressActivity;
import com.velratec.meggyzmusikmp3.Host;
import com.velratec.meggyzmusikmp3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import unnamed.Constants;
import unnamed.DownloadDatabase;
import unnamed.Track;

@RunWith(RobolectricTestRunner.class)
public class AudioDownloadServiceTest {
    /**
     * The first 2000-byte chunk is 5 % of this length, the percent the notification test waits
     * for.
     */
    private static final int LENGTH = 40000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set up as a field, so it records from before the first start of any test.
     */
    private final List<Intent> broadcasts = Host.broadcasts(AudioDownloadService.class.getName());
    /**
     * A path that has no entry here was never requested.
     */
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    /** Lets the rest of a /slow download go. */
    private final CountDownLatch resume = new CountDownLatch(1);
    /**
     * Only created here; every start goes through start(), which numbers it.
     */
    private final AudioDownloadService service = Robolectric.buildService(AudioDownloadService.class).create().get();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private HttpServer server;
    private int startId;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Port 0 picks a free port, and the cached pool lets a held /slow request and other
        // requests be served at the same time.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            if (path.equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The full length is declared up front, so the client can work out percents while
            // /slow is held.
            exchange.sendResponseHeaders(200, LENGTH);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[2000]);
                body.flush();
                // Waits at most 10 seconds, so a latch that is never opened delays the download
                // but does not hang it.
                if (path.equals("/slow")) resume.await(10, TimeUnit.SECONDS);
                body.write(new byte[LENGTH - 2000]);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Opens the latch so that a held /slow handler finishes before the server stops.
        resume.countDown();
        server.stop(0);
    }

    private void start(Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
    }

    private Track queue(long id, String path) {
        // The title is the path without its slash, so /slow gives slow, the row text the progress
        // screen test expects.
        Track track = new Track(id, path.substring(1), "http://127.0.0.1:" + server.getAddress().getPort() + path);
        start(new Intent(app, AudioDownloadService.class).putExtra(Constants.EXTRA_TRACK, track));
        return track;
    }

    /** Waits until the worker has handled every start so far. */
    private void handled() throws InterruptedException {
        // The shadow records the last id passed to stopSelf, and equality with the latest start id
        // means the last start was reached.
        await(10, () -> shadowOf(service).getStopSelfId() == startId);
    }

    /**
     * Scans from the newest broadcast backwards and returns the latest one carrying that extra, or
     * null when none does.
     */
    private Intent last(String extra) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).hasExtra(extra)) return broadcasts.get(i);
        }
        return null;
    }

    private int lastError() {
        // Returns -1 when no error broadcast has come yet; the tests below see 0 after a completed
        // download, 2 after failed fetches or a failed folder, and 3 after cancels.
        return last("ERROR_DOWNLOAD") == null ? -1 : last("ERROR_DOWNLOAD").getIntExtra("ERROR_DOWNLOAD", -1);
    }

    private ArrayList<?> pending() {
        return (ArrayList<?>) last("Data_Mp3_Track").getSerializableExtra("Data_Mp3_Track");
    }

    private File folder() {
        return new File(Environment.getExternalStorageDirectory(), app.getString(R.string.download_folder));
    }

    private String[] downloadedFiles() {
        String[] names = folder().list();
        // list() gives null when the folder is missing or is not a directory, which is read here
        // as no files.
        return names == null ? new String[0] : names;
    }

    @Test
    public void downloadsTrackIntoFolderAndStoresIt() throws Exception {
        Track track = queue(5, "/song");
        handled();
        assertEquals(0, lastError());
        assertEquals(5, last("COMPLETE_ID").getLongExtra("COMPLETE_ID", 0));
        assertEquals(100, last("PERCENT_KEY").getIntExtra("PERCENT_KEY", 0));
        assertTrue(pending().isEmpty());
        // The single file in the folder is named by a UUID; fromString throws if the name is not
        // one.
        File file = new File(folder(), downloadedFiles()[0]);
        UUID.fromString(file.getName());
        assertEquals(LENGTH, file.length());
        DownloadDatabase downloads = new DownloadDatabase(app);
        downloads.open();
        assertEquals(file.getPath(), downloads.getPath(5));
        assertEquals(file.getPath(), downloads.getPath(track.getUrl()));
        downloads.close();
        // Once the download completes, no progress notification is left.
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void sameUrlQueuedTwiceIsOneEntryAndCatchUpReportsIt() throws Exception {
        // Denying the permission keeps the queued downloads from running, so the queue can be read
        // as it stands.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Track track = queue(1, "/a");
        // /a and /A give URLs that differ only in case; the test expects one queue entry, the
        // first track's.
        queue(2, "/A");
        // The same catch-up start that DownloadProgressActivity.onResume sends.
        start(new Intent(app, AudioDownloadService.class).putExtra("Data_Mp3_Track", new ArrayList<Track>()));
        await(10, () -> last("Data_Mp3_Track") != null);
        assertEquals(1, pending().size());
        assertEquals(track.getUrl(), ((Track) pending().get(0)).getUrl());
        // The catch-up also reports a percent, 0 here since nothing has run.
        assertEquals(0, last("PERCENT_KEY").getIntExtra("PERCENT_KEY", -1));
    }

    @Test
    public void cancelsRunningAndQueuedDownloadsTillQueuedAgain() throws Exception {
        Track running = queue(1, "/slow");
        // Waits until /slow is running and held after its first chunk.
        await(10, () -> last("PERCENT_KEY") != null);
        Track waiting = queue(2, "/next");
        // Both rows tapped before the list was redrawn: the second position is past the list's end.
        start(new Intent(app, AudioDownloadService.class).putExtra("STOP_ID_KEY", 0).putExtra("Data_Mp3_Track", running));
        // The test expects /next never to be requested, so this cancel still reaches the queued
        // track through the track extra.
        start(new Intent(app, AudioDownloadService.class).putExtra("STOP_ID_KEY", 1).putExtra("Data_Mp3_Track", waiting));
        // The held body is released only after both cancels are queued.
        resume.countDown();
        handled();
        assertEquals(3, lastError());
        // The error names the running track's URL under DOWNLOAD_PATH, and no partial file is
        // kept.
        assertEquals(running.getUrl(), last("ERROR_DOWNLOAD").getStringExtra("DOWNLOAD_PATH"));
        assertTrue(pending().isEmpty());
        assertArrayEquals(new String[0], downloadedFiles());
        assertNull(requests.get("/next"));
        // Queuing the same track again downloads it, so a cancel does not block later starts.
        queue(2, "/next");
        handled();
        assertEquals(0, lastError());
        assertEquals(1, downloadedFiles().length);
    }

    @Test
    public void trackAlreadyDownloadedIsNotFetchedAgain() throws Exception {
        DownloadDatabase downloads = new DownloadDatabase(app);
        downloads.open();
        // Stored under id 9 with a different URL; the test expects the id alone to skip the
        // download, with no request and no error broadcast.
        downloads.addTrack(new Track(9, "old", "http://elsewhere/old"));
        downloads.close();
        queue(9, "/old");
        handled();
        assertTrue(requests.isEmpty());
        assertEquals(-1, lastError());
    }

    @Test
    public void failedDownloadsReportAndKeepEarlierFiles() throws Exception {
        // An empty file at the folder's path keeps the folder from being made, so the download
        // fails with 2.
        new FileOutputStream(folder()).close(); // a file where the folder goes
        queue(1, "/song");
        handled();
        assertEquals(2, lastError());
        assertTrue(notifications.getAllNotifications().isEmpty());
        // Removing that file lets the next start succeed and leaves one file to keep.
        assertTrue(folder().delete());
        queue(1, "/song");
        handled();
        String[] kept = downloadedFiles();
        queue(2, "/missing");
        handled();
        assertEquals(2, lastError());
        // A connection that cannot be made reports 2, like the 404 before it.
        start(new Intent(app, AudioDownloadService.class).putExtra(Constants.EXTRA_TRACK, new Track(3, "refused", "http://127.0.0.1:9/x")));
        handled();
        assertEquals(2, lastError());
        // Neither failure leaves a partial file or removes the earlier one.
        assertArrayEquals(kept, downloadedFiles());
        assertEquals(1, kept.length);
    }

    @Test
    public void notAllowedMakesNoNotificationAndNoFile() throws Exception {
        // Unmounted storage alone is enough to stop the download before any request, even with the
        // permission granted in setUp.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        queue(1, "/song");
        handled();
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertTrue(requests.isEmpty());
        assertArrayEquals(new String[0], downloadedFiles());
    }

    @Test
    public void notificationOpensProgressScreenThatCancelsOnTap() throws Exception {
        queue(1, "/slow");
        // Waits for the whole first 2000 bytes; each chunk is notified before it is broadcast.
        await(10, () -> last("PERCENT_KEY") != null && last("PERCENT_KEY").getIntExtra("PERCENT_KEY", 0) == 5);
        Notification notification = notifications.getNotification(11556);
        // The notification's text is the bare percent.
        assertEquals("5 %", shadowOf(notification).getContentText());
        DownloadProgressActivity activity = Robolectric.buildActivity(DownloadProgressActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // Robolectric records startService calls without running them, so each recorded start
        // (here the activity's catch-up) is passed to onStartCommand by hand.
        start(shadowOf(app).getNextStartedService());
        ListView list = activity.findViewById(R.id.download_list);
        await(10, () -> list.getCount() == 1);
        assertEquals("slow  5 %", list.getItemAtPosition(0));
        // The tap records a start with position 0 and the track, which is handed on next.
        shadowOf(list).performItemClick(0);
        start(shadowOf(app).getNextStartedService());
        resume.countDown();
        handled();
        assertEquals(3, lastError());
        // The cancel's broadcast empties the list on screen.
        assertEquals(0, list.getCount());
        assertArrayEquals(new String[0], downloadedFiles());
    }
}
