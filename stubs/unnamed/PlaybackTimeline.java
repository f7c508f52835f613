/* Stand-in for the media player library that ExoPlayerService imports (its timeline: only passed to a listener callback). */
package unnamed;

public class PlaybackTimeline {
}
