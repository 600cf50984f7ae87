/*
 * Marker interface extending the Android Menu without adding members.
 */
package app.menu;

import android.view.Menu;

public interface AppMenu extends Menu {
}
