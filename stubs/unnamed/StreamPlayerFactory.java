/* Stand-in for the media player library that ExoPlayerService imports (its player factory). */
package unnamed;

import android.content.Context;

public class StreamPlayerFactory {

    /**
     * Ignores all three arguments.
     */
    public static StreamPlayer create(Context context, TrackChooser trackChooser, BufferControl bufferControl) {
        return new StreamPlayer();
    }
}
