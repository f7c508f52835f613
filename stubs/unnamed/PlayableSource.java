/* Stand-in for the media player library that ExoPlayerService imports (a media source: what a player is prepared with). */
package unnamed;

import java.io.IOException;

public interface PlayableSource {

    /** Reads the whole source and gives the number of bytes read. */
    long load() throws IOException;
}
