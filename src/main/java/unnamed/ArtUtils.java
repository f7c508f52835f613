package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velratec.meggyzmusikmp3.R;

public class ArtUtils {

    /** The album art shown where a track has none. */
    public static Bitmap getDefaultArt(Context context) {
        // Decodes the resource on every call; nothing is cached.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_art);
    }
}
