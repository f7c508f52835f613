package unnamed;

import java.io.Serializable;

/**
 * A track of the app: its id (-111 where the source gives none), title, remote URL and, once
 * downloaded, the local path.
 */
public class Track implements Serializable {
    /**
     * Sent as an intent extra, so Track and all its fields must stay Serializable.
     */
    private final long id;
    private final String title;
    private final String url;
    /**
     * The only mutable field; null until a download sets it.
     */
    private String path;

    public Track(long id, String title, String url) {
        this.id = id;
        this.title = title;
        this.url = url;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
