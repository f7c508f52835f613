/*
 * Runs the app from the command line inside Robolectric, and each test does nothing unless its
 * system property is set. play builds a playlist from the play property and stores the sources
 * that are existing files in the download database. It then creates and binds ExoPlayerService,
 * opens PlayerActivity with the playlist and prints the foreground notification's title and button
 * once a track has loaded. download queues one URL on AudioDownloadService, waits for the service
 * to stop itself, and prints each distinct broadcast and the stored path with its size.
 */
package com.velratec.meggyzmusikmp3;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.velratec.meggyzmusikmp3.service.AudioDownloadService;
import com.velratec.meggyzmusikmp3.service.ExoPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.Constants;
import unnamed.DownloadDatabase;
import unnamed.Track;

/**
 * The app's start, with Robolectric as its host: it does the host's part and prints what the app shows.
 * Kept out of the test run; README names its command. -Dplay=paths or URLs, comma-separated, opens
 * PlayerActivity with that playlist (a local file as a finished download, stored in the download
 * database); -Ddownload=URL downloads that track.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void play() throws InterruptedException {
        if (System.getProperty("play") == null) return;
        String[] sources = System.getProperty("play").split(",");
        ArrayList<Track> playlist = new ArrayList<>();
        DownloadDatabase downloads = new DownloadDatabase(app);
        downloads.open();
        for (String source : sources) {
            Track track = new Track(playlist.size() + 1, Uri.parse(source).getLastPathSegment(), source);
            if (new File(source).isFile()) {
                track.setPath(new File(source).getAbsolutePath());
                downloads.addTrack(track);
            }
            playlist.add(track);
        }
        downloads.close();
        // Registers this instance's binder before the activity is built, so the bindService in
        // PlayerActivity.onCreate connects to it.
        ExoPlayerService service = Host.playerService();
        Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra(PlayerActivity.EXTRA_PLAYLIST, playlist)).setup();
        // Runs the main looper for up to 60 seconds, until a track is current and no longer
        // buffering.
        Host.await(60, () -> service.getCurrentTrack() != null && !service.isBuffering());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("notification: " + Host.trackName(notification) + ", shows "
                + (Host.showsPause(notification) ? "pause" : "play"));
    }

    @Test
    public void download() throws InterruptedException {
        String url = System.getProperty("download");
        if (url == null) return;
        // Both are needed for DownloadUtils.canDownload to allow the download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered before the start, so the first broadcast is not missed.
        List<Intent> broadcasts = Host.broadcasts(AudioDownloadService.class.getName());
        AudioDownloadService service = Robolectric.buildService(AudioDownloadService.class).create().get();
        Track track = new Track(1, Uri.parse(url).getLastPathSegment(), url);
        // Called directly with start id 1; the wait below compares that id with the last id the
        // service passed to stopSelf.
        service.onStartCommand(new Intent(app, AudioDownloadService.class).putExtra(Constants.EXTRA_TRACK, track), 0, 1);
        Host.await(600, () -> shadowOf(service).getStopSelfId() == 1);
        String previous = null;
        // Consecutive broadcasts with equal extras, such as a repeated percent, are printed once.
        for (Intent broadcast : broadcasts) {
            String extras = String.valueOf(broadcast.getExtras());
            if (!extras.equals(previous)) System.out.println("broadcast: " + extras);
            previous = extras;
        }
        DownloadDatabase downloads = new DownloadDatabase(app);
        downloads.open();
        // Looks the track up by id 1 as given above; path is null when nothing was stored.
        String path = downloads.getPath(track.getId());
        downloads.close();
        System.out.println("stored: " + path + (path == null ? "" : ", " + new File(path).length() + " bytes"));
    }
}
