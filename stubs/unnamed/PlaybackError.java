/* Stand-in for the media player library that ExoPlayerService imports (the error a player reports). */
package unnamed;

public class PlaybackError extends Exception {

    public PlaybackError(Throwable cause) {
        super(cause);
    }
}
