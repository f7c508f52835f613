/* Stand-in for the media player library that ExoPlayerService imports (its adaptive track selection: only its factory is built). */
package unnamed;

public class AdaptiveTracks {

    public static class Factory {

        public Factory(BandwidthTracker bandwidthTracker) {
        }
    }
}
