/* Stand-in for the media player library that ExoPlayerService imports (its track selector: built and passed on, nothing of it is called). */
package unnamed;

public class TrackChooser {

    public TrackChooser(AdaptiveTracks.Factory trackSelectionFactory) {
    }
}
