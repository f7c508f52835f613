/* Stand-in for the media player library that ExoPlayerService imports (a data source and its factory). */
package unnamed;

import android.net.Uri;

import java.io.IOException;

public interface DataReader {

    void open(DataRequest request) throws IOException;

    /** Reads up to length bytes into buffer; -1 at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    Uri getUri();

    void close() throws IOException;

    interface Factory {
        DataReader create();
    }
}
