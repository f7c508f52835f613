package unnamed;

/**
 * Holds the extra key that callers and the download service share.
 */
public class Constants {
    /** The key under which a start of AudioDownloadService queues a track. */
    public static final String EXTRA_TRACK = "EXTRA_TRACK";
}
