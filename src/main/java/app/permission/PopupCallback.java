/*
 * Callback interface reporting, through one boolean, whether a popup was added.
 */
package app.permission;

public interface PopupCallback {

    void onResult(boolean isAdded);
}
