/*
 * Single-method listener called with the notification center's current unread count.
 */
package app.callbacks;

/**
 * Receives the unread notification count of the center.
 */
public interface CountListener {
    void onCountChanged(int count);
}
