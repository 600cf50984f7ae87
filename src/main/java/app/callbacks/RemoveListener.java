/*
 * Single-method listener told the adapter position of the row removed from the center list.
 */
package app.callbacks;

/**
 * Told the adapter position of a notification-center row the user deleted.
 */
public interface RemoveListener {
    void onRemoved(int position);
}
