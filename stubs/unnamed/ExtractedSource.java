/* Stand-in for the media player library that ExoPlayerService imports (its extractor media source). */
package unnamed;

import android.net.Uri;

import java.io.IOException;

public class ExtractedSource implements PlayableSource {
    private final Uri uri;
    private final DataReader.Factory readerFactory;

    /**
     * Ignores the extractors, event handler and listener, which the library's source uses to parse
     * media and report loads.
     */
    public ExtractedSource(Uri uri, DataReader.Factory readerFactory, AudioExtractors extractors,
                           Object eventHandler, Object eventListener) {
        this.uri = uri;
        this.readerFactory = readerFactory;
    }

    @Override
    public long load() throws IOException {
        DataReader reader = readerFactory.create();
        try {
            reader.open(new DataRequest(uri));
            byte[] buffer = new byte[8192];
            long total = 0;
            int count;
            while ((count = reader.read(buffer, 0, buffer.length)) != -1) {
                total += count;
            }
            return total;
        } finally {
            reader.close();
        }
    }
}
