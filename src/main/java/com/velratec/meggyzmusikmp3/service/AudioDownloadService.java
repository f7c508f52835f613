/*
 * Downloads queued audio tracks one at a time into a folder on external storage and broadcasts the
 * queue, the progress and the outcome of each download. onStartCommand runs on the main thread. It
 * records cancel requests in cancelledTracks, adds new tracks to pendingTracks, broadcasts the
 * queue, and then passes the intent on to IntentService, which later hands it to onHandleIntent on
 * its worker thread. The worker skips tracks that were cancelled or are already in
 * DownloadDatabase and calls downloadTrack, which checks cancelledTracks by URL after every read.
 * Both lists are shared by the two threads, and every access to them holds the service's own
 * monitor.
 */
package com.velratec.meggyzmusikmp3.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velratec.meggyzmusikmp3.DownloadProgressActivity;
import com.velratec.meggyzmusikmp3.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.UUID;

import unnamed.Constants;
import unnamed.DownloadDatabase;
import unnamed.DownloadUtils;
import unnamed.Track;

public class AudioDownloadService extends IntentService {
    /**
     * Set by both onStartCommand and onHandleIntent, so it holds whichever track either thread saw
     * last; the broadcast in onStartCommand reads it.
     */
    Track currentTrack;
    /**
     * Progress of the running download, from 0 to 100, assigned only in the read loop, so it is
     * not reset when a download ends or is cancelled.
     */
    int percent = 0;
    /**
     * One field is reused for every broadcast on both threads and for the notification's
     * PendingIntent.
     */
    Intent intent;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    String downloadPath;
    /**
     * The streams are fields so that the catch in downloadTrack can still close them after a
     * failure.
     */
    OutputStream outputStream;
    InputStream inputStream;

    /**
     * Tracks whose downloads were asked to stop, matched by URL; an entry stays until the same URL
     * is queued again.
     */
    private ArrayList<Track> cancelledTracks = new ArrayList<>();
    /**
     * Tracks queued and not yet finished, failed or cancelled; this is the list sendUpdate
     * broadcasts.
     */
    private ArrayList<Track> pendingTracks = new ArrayList<>();

    /**
     * IntentService needs a no-argument constructor so the system can create it; the name only
     * labels the worker thread.
     */
    public AudioDownloadService() {
        super("");
    }


    public AudioDownloadService(String name) {
        super(name);
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        intent = new Intent(AudioDownloadService.class.getName());
    }

      @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {

        // stopId is only logged; an intent with no extras at all makes getExtras return null and
        // this line throw.
        String stopId = intent.getExtras().getString("STOP_ID_KEY");

        // Cancelling only flags the URL; a running download notices it at its next read in
        // downloadTrack, and a queued one is skipped in onHandleIntent.
        if(intent.hasExtra("STOP_ID_KEY") && intent.hasExtra("Data_Mp3_Track")){
            Log.i("CANCEL", stopId + "");

            Track track = (Track) intent.getSerializableExtra("Data_Mp3_Track");
            cancelledTracks.add(track);

            // The track is looked up by URL, as the list may have changed since the stop key's
            // position was shown.
            int position = indexOfUrl(pendingTracks, track.getUrl());
            if(position >= 0) pendingTracks.remove(position);

            sendUpdate();
        }

        // A track to download; the same intent later reaches onHandleIntent, which does the actual
        // transfer.
        if(intent.hasExtra(Constants.EXTRA_TRACK)){
            currentTrack = (Track) intent.getSerializableExtra(Constants.EXTRA_TRACK);

            // Queuing a URL again undoes an earlier cancel of it.
            int cancelled;
            // Loops because the cancelled list can hold the same URL more than once, for example
            // after two stop requests.
            while((cancelled = indexOfUrl(cancelledTracks, currentTrack.getUrl())) >= 0){
                cancelledTracks.remove(cancelled);
            }

            // A URL already queued is not added twice, though the intent is still passed to the
            // worker below.
            if(indexOfUrl(pendingTracks, currentTrack.getUrl()) < 0){
                pendingTracks.add(currentTrack);
            }

            Log.i("ADDED", currentTrack.getTitle() + "");
        }

        // Whenever the track key is present, including with a cancel request, listeners first get
        // currentTrack's URL with the current percent and then the full queue; currentTrack must
        // already have been set by an earlier start.
        if(intent.hasExtra("Data_Mp3_Track")){

            intent = new Intent(AudioDownloadService.class.getName());
            intent.putExtra("DOWNLOAD_PATH", currentTrack.getUrl());
            intent.putExtra("PERCENT_KEY", percent);
            sendBroadcast(intent);
            sendUpdate();


        }


        // IntentService's own onStartCommand queues the intent for onHandleIntent and returns its
        // default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts a copy of the whole pending list under the track key, so listeners can redraw the
     * queue.
     */
    private synchronized void sendUpdate(){
        intent = new Intent(AudioDownloadService.class.getName());
        intent.putExtra("Data_Mp3_Track", new ArrayList<>(pendingTracks));
        sendBroadcast(intent);
        Log.i("GET", "GETUPDATE");
    }

    /**
     * Returns the index of the first track whose URL equals url when case is ignored, or -1 for no
     * match or an empty list; it holds the same monitor as the list changes.
     */
    private synchronized int indexOfUrl(ArrayList<Track> list, String url){
        int index = -1;

        for (int i =0; i< list.size(); i++){

            if(list.get(i).getUrl().equalsIgnoreCase(url)){
                index = i;
                break;
            }
        }
        return index;
    }




    /**
     * Runs on the worker thread, so only one download is active at a time. Each outcome is
     * broadcast: progress with the URL and percent, ERROR_DOWNLOAD 0 with the track id, and 2 or 3
     * with the URL.
     */
    private void downloadTrack(Track track){


        // When downloading is not allowed, the method returns before any notification or
        // broadcast, and the track stays in pendingTracks.
        if(!DownloadUtils.canDownload(this)) return;
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        intent=new Intent(AudioDownloadService.this,DownloadProgressActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                0);
        notificationBuilder.setContentTitle("Download " + track.getTitle())
                .setContentText(getResources().getString(R.string.download_in_progress))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent);

        notificationBuilder.setProgress(0, 0, true);
        // One fixed notification id serves every download, so each track's notification replaces
        // the last and each cancel below removes it.
        notificationManager.notify(11556, notificationBuilder.build());

        // A download that fails before its own file exists deletes nothing.
        downloadPath = null;
        try {
            URL url = new URL(track.getUrl());
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            int length = urlConnection.getContentLength();

            if(DownloadUtils.prepareFolder(getResources().getString(R.string.download_folder))){

                // The body is read through a second connection from openStream; the first one only
                // supplied the length.
                inputStream = new BufferedInputStream(url.openStream(), 8192);
                // A random UUID without an extension names the file; the path stored in
                // DownloadDatabase is what links it back to the track.
                downloadPath = Environment.getExternalStorageDirectory() + "/"
                        + getResources().getString(R.string.download_folder) + "/" + UUID.randomUUID().toString();

                Log.i("tess", downloadPath);

                outputStream = new FileOutputStream(downloadPath);

                byte data[] = new byte[1024];
                long total = 0;
                int count;

                while ((count = inputStream.read(data)) != -1) {

                    // The cancel flag is checked once per chunk of up to 1024 bytes, before that
                    // chunk is written, so a cancel takes effect at the next read.
                    if(indexOfUrl(cancelledTracks, track.getUrl()) >= 0){

                        notificationBuilder.setContentText(getResources().getString(R.string.download_cancel));
                        notificationManager.cancel(11556);
                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();
                        synchronized (this){ pendingTracks.remove(track); }

                        sendUpdate();

                        intent = new Intent(AudioDownloadService.class.getName());
                        // 3: download cancelled
                        intent.putExtra("ERROR_DOWNLOAD", 3);
                        intent.putExtra("DOWNLOAD_PATH", track.getUrl());
                        intent.putExtra("PERCENT_KEY", 0);

                        sendBroadcast(intent);

                        try {
                            // The partial file is removed only after both streams have been
                            // closed.
                            new File(downloadPath).delete();
                        } catch (Exception e){}



                        return;
                    }


                    total += count;
                    // Percent is the bytes so far over the content length, e.g. 512000 of 2048000
                    // bytes gives 25; a length of 0 makes the long division throw, which the catch
                    // reports as a failure.
                    percent = (int) (total * 100 / length);
                    outputStream.write(data, 0, count);

                    // The notification and a broadcast go out for every chunk, not only when the
                    // percent changes.
                    notificationBuilder.setContentText(percent + " %");
                    notificationBuilder.setProgress(100, percent, false);
                    notificationManager.notify(11556, notificationBuilder.build());

                    intent = new Intent(AudioDownloadService.class.getName());
                    intent.putExtra("DOWNLOAD_PATH", track.getUrl());
                    intent.putExtra("PERCENT_KEY", percent);
                    sendBroadcast(intent);

                }

                notificationBuilder.setContentText(getResources().getString(R.string.download_ok));
                notificationManager.cancel(11556);
                outputStream.flush();
                outputStream.close();
                inputStream.close();

                synchronized (this){ pendingTracks.remove(track); }

                // The path is set before addTrack so that the stored record points to the new
                // file; onHandleIntent later finds the id through containsTrack and skips the
                // track.
                track.setPath(downloadPath);

                DownloadDatabase database = new DownloadDatabase(this);
                database.open();
                database.addTrack(track);
                database.close();

                intent = new Intent(AudioDownloadService.class.getName());
                // 0: download finished
                intent.putExtra("ERROR_DOWNLOAD", 0);
                // The completion broadcast names the track by its id, while the progress, cancel
                // and failure broadcasts name it by URL under DOWNLOAD_PATH.
                intent.putExtra("COMPLETE_ID", track.getId());
                track.setPath(downloadPath);


                sendBroadcast(intent);
                sendUpdate();

            } else {
                // Thrown so that a folder that cannot be made takes the same failure path as a
                // network error.
                throw new IOException("The download folder cannot be made");
            }

        } catch (Exception e) {

            e.printStackTrace();
            Log.e("DOWNLOAD ERROR", "download error");
            notificationManager.cancel(11556);
            intent = new Intent(AudioDownloadService.class.getName());
            intent.putExtra("DOWNLOAD_PATH", track.getUrl());
            // 2: download failed
            intent.putExtra("ERROR_DOWNLOAD", 2);
            synchronized (this){ pendingTracks.remove(track); }
            sendBroadcast(intent);



            // All three steps share one try, so the first one that throws, such as a close on a
            // null stream, skips the rest.
            try {
                inputStream.close();
                outputStream.close();
                new File(downloadPath).delete();
            } catch (Exception ez){}

        }

    }

    /**
     * Runs on IntentService's worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent.hasExtra(Constants.EXTRA_TRACK)){
            // Also held in a local, as a start on the main thread may set the field to the next
            // track meanwhile.
            Track track = currentTrack = (Track) intent.getSerializableExtra(Constants.EXTRA_TRACK);

            // A track cancelled while it waited is skipped.
            if(indexOfUrl(cancelledTracks, track.getUrl()) < 0){
                DownloadDatabase database = new DownloadDatabase(this);
                database.open();
                // A track whose id is already saved is not fetched again; it is marked cancelled
                // and dropped from the queue instead.
                boolean isTrackExist = database.containsTrack(track.getId());

                database.close();

                if(!isTrackExist){
                    downloadTrack(track);
                } else {
                    synchronized (this){
                        cancelledTracks.add(track);
                        pendingTracks.remove(track);
                    }
                }
            }
        }

    }

}
