/*
 * Stand-in for the media player library that ExoPlayerService imports (its player). It plays nothing
 * aloud, as the audio output is a device, but it reads the whole source it is prepared with, takes the
 * duration from what was read at a nominal 128 kbit/s and moves the position with the looper's clock.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StreamPlayer {
    private static final int IDLE = 1, BUFFERING = 2, READY = 3, ENDED = 4;
    private static final long BYTES_PER_SECOND = 128000 / 8;

    /**
     * Throws without a looper on this thread; the library's player falls back to the main looper.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    private final List<PlayerEvents.Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable end = () -> update(getPlayWhenReady(), ENDED);
    private int state = IDLE;
    private boolean playWhenReady;
    private boolean released;
    private long duration;
    /** The position at the clock time since. */
    private long position, since;
    /** Counts prepares and stops: a load that a later one overtook is dropped. */
    private int generation;

    StreamPlayer() {
    }

    public void addListener(PlayerEvents.Listener listener) {
        if (!released) listeners.add(listener);
    }

    /** Reports buffering, reads the source on a background thread, then reports ready or an error. */
    public void prepare(final PlayableSource source) {
        if (released) return;
        final int load = ++generation;
        duration = 0;
        position = 0;
        update(playWhenReady, BUFFERING);
        new Thread(() -> {
            long read = -1;
            Exception error = null;
            try {
                read = source.load();
            } catch (Exception e) {
                error = e;
            }
            final long length = read;
            final Exception cause = error;
            handler.post(() -> {
                if (released || load != generation) return;
                if (cause != null) {
                    state = IDLE;
                    for (PlayerEvents.Listener listener : listeners) {
                        listener.onPlayerError(new PlaybackError(cause));
                    }
                    return;
                }
                duration = length * 1000 / BYTES_PER_SECOND;
                for (PlayerEvents.Listener listener : listeners) {
                    listener.onTimelineChanged(new PlaybackTimeline(), null);
                }
                update(playWhenReady, READY);
            });
        }).start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (!released) update(playWhenReady, state);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Moves the position; from the end it is ready again. */
    public void seekTo(long positionMs) {
        if (released) return;
        position = Math.min(positionMs, duration);
        since = SystemClock.uptimeMillis();
        update(playWhenReady, state == ENDED ? READY : state);
    }

    public void stop() {
        if (released) return;
        generation++;
        update(playWhenReady, IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
        released = true;
    }

    /**
     * Gives 0 before a source is read, where the library gives its unset-time constant.
     */
    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        return playing() ? Math.min(duration, position + SystemClock.uptimeMillis() - since) : position;
    }

    private boolean playing() {
        return playWhenReady && state == READY;
    }

    /** Takes the new state, schedules the end while playing and tells the listeners of a change at once. */
    private void update(boolean playWhenReady, int state) {
        boolean changed = playWhenReady != this.playWhenReady || state != this.state;
        position = getCurrentPosition();
        since = SystemClock.uptimeMillis();
        this.playWhenReady = playWhenReady;
        this.state = state;
        handler.removeCallbacks(end);
        if (playing()) handler.postDelayed(end, duration - position);
        if (!changed) return;
        for (PlayerEvents.Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
