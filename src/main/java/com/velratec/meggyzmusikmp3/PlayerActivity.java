package com.velratec.meggyzmusikmp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import com.velratec.meggyzmusikmp3.service.ExoPlayerService;

import java.util.ArrayList;

import unnamed.Track;

/**
 * The app's start and the screen the playback notification opens. It binds ExoPlayerService, hands it
 * the playlist its intent carries and shows the current track's title; the controls are in the
 * notification.
 */
public class PlayerActivity extends Activity {
    /** An ArrayList of Track to play, from the position under EXTRA_POSITION. */
    public static final String EXTRA_PLAYLIST = "PLAYLIST";
    /**
     * Read with 0 as default, so a playlist without a position starts at its first track.
     */
    public static final String EXTRA_POSITION = "POSITION";
    private TextView title;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ExoPlayerService service = ((ExoPlayerService.LocalBinder) binder).getService();
            // Without a playlist the service keeps what it plays, and only the title is shown.
            ArrayList<Track> playlist = (ArrayList<Track>) getIntent().getSerializableExtra(EXTRA_PLAYLIST);
            if (playlist != null) {
                service.playPlaylist(playlist, getIntent().getIntExtra(EXTRA_POSITION, 0));
                // Started as well as bound, so that playback goes on once this screen unbinds.
                startService(new Intent(PlayerActivity.this, ExoPlayerService.class)
                        .setAction("com.velratec.meggyzmusikmp3.service.startforeground"));
            }
            // The title is set only here, once for each connection.
            if (service.getCurrentTrack() != null) {
                title.setText(service.getCurrentTrack().getTitle());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        title = findViewById(R.id.track_title);
        // BIND_AUTO_CREATE creates the service where it isn't running; onDestroy unbinds it.
        bindService(new Intent(this, ExoPlayerService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }
}
