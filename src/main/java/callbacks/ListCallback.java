/*
 * Hands back a notification list once it has been fetched, through a single method.
 */
package callbacks;

import java.util.ArrayList;

/**
 * Receives the notification-center list once NotificationCenter has fetched it; the list may be
 * empty when the server had nothing.
 */
public interface ListCallback {
    void onListReceived(ArrayList list);
}
