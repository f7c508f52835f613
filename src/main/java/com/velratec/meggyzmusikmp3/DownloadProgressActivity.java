/*
 * Shows the download queue that AudioDownloadService broadcasts and sends cancel requests back to
 * it. The receiver keeps the last track list and the last percent with its URL, and each broadcast
 * rebuilds every row from them. The receiver is registered only between onResume and onPause, so
 * onResume also starts the service with the track key to get the current state at once. A row tap
 * starts the service with that row's position and track.
 */
package com.velratec.meggyzmusikmp3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velratec.meggyzmusikmp3.service.AudioDownloadService;

import java.util.ArrayList;

import unnamed.Track;

/**
 * The screen the download notification opens: the pending downloads by title, the running one with its
 * percent. A tap on a row cancels that download.
 */
public class DownloadProgressActivity extends Activity {
    /**
     * Row positions in the adapter equal indexes here, which the tap handler relies on to pick the
     * track.
     */
    private final ArrayList<Track> tracks = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private String downloadUrl;
    private int percent;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            // A broadcast may carry the list, the percent or both; what is absent keeps its
            // earlier value, so a percent-only broadcast still redraws the whole list.
            if (intent.hasExtra("Data_Mp3_Track")) {
                tracks.clear();
                tracks.addAll((ArrayList<Track>) intent.getSerializableExtra("Data_Mp3_Track"));
            }
            if (intent.hasExtra("PERCENT_KEY")) {
                downloadUrl = intent.getStringExtra("DOWNLOAD_PATH");
                percent = intent.getIntExtra("PERCENT_KEY", 0);
            }
            adapter.clear();
            for (Track track : tracks) {
                adapter.add(track.getUrl().equalsIgnoreCase(downloadUrl)
                        ? track.getTitle() + "  " + percent + " %" : track.getTitle());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_progress);
        ListView list = findViewById(R.id.download_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) ->
                startService(new Intent(this, AudioDownloadService.class)
                        .putExtra("STOP_ID_KEY", position)
                        .putExtra("Data_Mp3_Track", tracks.get(position))));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(receiver, new IntentFilter(AudioDownloadService.class.getName()));
        // A start carrying the track key makes the service send the current percent and list.
        startService(new Intent(this, AudioDownloadService.class).putExtra("Data_Mp3_Track", new ArrayList<>(tracks)));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        super.onPause();
    }
}
