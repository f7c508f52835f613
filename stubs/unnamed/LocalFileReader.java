/* Stand-in for the media player library that ExoPlayerService imports (its local file data source). */
package unnamed;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;

public class LocalFileReader implements DataReader {
    private FileInputStream file;
    private Uri uri;

    public static class ReadException extends IOException {
        public ReadException(IOException cause) {
            super(cause);
        }
    }

    @Override
    public void open(DataRequest request) throws ReadException {
        uri = request.uri;
        try {
            close();
            file = new FileInputStream(uri.getPath());
        } catch (IOException e) {
            throw new ReadException(e);
        }
    }

    /**
     * Read failures surface as a plain IOException here, whereas the library wraps them in its
     * read exception.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return file.read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        if (file != null) {
            file.close();
            file = null;
        }
    }
}
