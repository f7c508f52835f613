/* Stand-in for the media player library that ExoPlayerService imports (its playback parameters: only passed to a listener callback). */
package unnamed;

public class PlaybackSettings {
}
