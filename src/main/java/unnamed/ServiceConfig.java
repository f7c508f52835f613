package unnamed;

import android.content.Context;

import com.velratec.meggyzmusikmp3.R;

public class ServiceConfig {

    /** The SoundCloud client id, from the soundcloud_client_id setting. */
    public static String getClientId(Context context) {
        // Read from the string resources on every call, not cached.
        return context.getString(R.string.soundcloud_client_id);
    }
}
