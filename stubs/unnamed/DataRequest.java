/* Stand-in for the media player library that ExoPlayerService imports (a data spec: what a reader opens). */
package unnamed;

import android.net.Uri;

public class DataRequest {
    public final Uri uri;

    public DataRequest(Uri uri) {
        this.uri = uri;
    }
}
