/* Stand-in for the media player library that ExoPlayerService imports (its track groups: only passed to a listener callback). */
package unnamed;

public class TrackGroups {
}
