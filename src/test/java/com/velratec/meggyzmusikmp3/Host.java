package com.velratec.meggyzmusikmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velratec.meggyzmusikmp3.service.ExoPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part that the tests and the start share: running the main looper, binding, reading what is shown. */
public final class Host {

    /** Runs the main looper until done says so; fails after that many seconds. */
    public static void await(int seconds, BooleanSupplier done) throws InterruptedException {
        // 1000L keeps the product long, so a large seconds value cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The sleep gives background threads such as the server and the worker time to run.
            // idle then runs the work they posted to the main looper, such as broadcasts.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle delivers what was posted as the check passed, so callers see it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts with this action that the app receives from now on. */
    public static List<Intent> broadcasts(String action) {
        // A synchronized list, because tests read it while receivers keep adding to it.
        List<Intent> received = Collections.synchronizedList(new ArrayList<>());
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** Creates the playback service and serves its binder to whoever binds it. */
    public static ExoPlayerService playerService() {
        ExoPlayerService service = Robolectric.buildService(ExoPlayerService.class).create().get();
        // Without this, Robolectric hands bindService no binder. The test and the activities then
        // share this one service object.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, ExoPlayerService.class), service.onBind(null));
        return service;
    }

    /** The notification's basic view as it is drawn. */
    public static View draw(Notification notification) {
        // Inflating the RemoteViews gives real views whose text and images can be read.
        return notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
    }

    public static String trackName(Notification notification) {
        return ((TextView) draw(notification).findViewById(R.id.status_bar_track_name)).getText().toString();
    }

    /** Whether the play button shows pause (playing), rather than play. */
    public static boolean showsPause(Notification notification) {
        ImageView play = draw(notification).findViewById(R.id.status_bar_play);
        // Compares pixels with the pause drawable; any other image counts as play.
        return ((BitmapDrawable) play.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(
                RuntimeEnvironment.getApplication().getResources(), R.drawable.apollo_holo_dark_pause));
    }
}
