/* Stand-in for the media player library that ExoPlayerService imports (its http data source factory). */
package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Its readers fetch http(s) URLs with HttpURLConnection, which uses the default cookie handler. */
public class StreamSourceFactory implements DataReader.Factory {
    private final String userAgent;

    /**
     * Ignores the bandwidth tracker, which the library's factory reports transfers to.
     */
    public StreamSourceFactory(Context context, String userAgent, BandwidthTracker bandwidthTracker) {
        this.userAgent = userAgent;
    }

    @Override
    public DataReader create() {
        return new DataReader() {
            private HttpURLConnection connection;
            private InputStream stream;
            private Uri uri;

            @Override
            public void open(DataRequest request) throws IOException {
                uri = request.uri;
                // Sets no timeouts, unlike the library's reader with its eight-second connect and
                // read defaults.
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setRequestProperty("User-Agent", userAgent);
                stream = connection.getInputStream();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return stream.read(buffer, offset, length);
            }

            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public void close() {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        };
    }
}
