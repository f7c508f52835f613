/* Names the support library's NotificationCompat (androidx.core), so that Notifications.Builder is its Builder. */
package unnamed;

import androidx.core.app.NotificationCompat;

public class Notifications extends NotificationCompat {
}
