/* Stand-in for the media player library that ExoPlayerService imports (the player's event listener). */
package unnamed;

public interface PlayerEvents {

    interface Listener {
        void onTimelineChanged(PlaybackTimeline timeline, Object manifest);

        void onLoadingChanged(boolean isLoading);

        void onTracksChanged(TrackGroups trackGroups, TrackSelections trackSelections);

        void onPlaybackParametersChanged(PlaybackSettings playbackParameters);

        void onRepeatModeChanged(int repeatMode);

        void onPositionDiscontinuity();

        /** States: 1 idle, 2 buffering, 3 ready, 4 ended. */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(PlaybackError error);
    }
}
