/*
 * Caches a user ID read from the default shared preferences and serves it under a read-write lock.
 * Loading can start on the analytics executor through initStoreAsync, or can run on the caller's
 * thread the first time getUserId finds the store uninitialized. loadFromPrefs checks the
 * initialized flag both before and after taking the write lock, so the preference is read only
 * once.
 */
package app.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.InternalAppEventsLogger;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class UserIdStore {

  public static final UserIdStore INSTANCE = new UserIdStore();
  public static final String TAG = UserIdStore.class.getSimpleName();
  public static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  public static String userId;

  /**
   * Volatile so the unlocked checks see a true written by a load on another thread.
   */
  public static volatile boolean initialized;

  public static final String getUserId() {
    // If the background load has not finished, the read is done synchronously on this thread
    // before returning.
    if (!initialized) {
      Log.w(TAG, "initStore should have been called before calling setUserID");
      INSTANCE.loadFromPrefs();
    }
    lock.readLock().lock();
    try {
      return userId;
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Does nothing if already loaded; otherwise it queues the load on the analytics executor and
   * returns without waiting.
   */
  public static final void initStoreAsync() {
    if (initialized) {
      return;
    }
    InternalAppEventsLogger.Companion
        .getAnalyticsExecutor()
        .execute(
            new Runnable() {
              public final void run() {
                loadStoreInBackground();
              }
            });
  }

  public static final void loadStoreInBackground() {
    INSTANCE.loadFromPrefs();
  }

  public final void loadFromPrefs() {
    if (initialized) {
      return;
    }
    lock.writeLock().lock();
    try {
      // Re-check under the write lock in case another thread loaded it first.
      if (initialized) {
        return;
      }

      SharedPreferences preferences =
          PreferenceManager.getDefaultSharedPreferences(FacebookSdk.getApplicationContext());
      // A missing key yields null, so getUserId returns null until an ID has been stored.
      userId = preferences.getString("com.facebook.appevents.AnalyticsUserIDStore.userID", null);
      initialized = true;
    } finally {
      lock.writeLock().unlock();
    }
  }
}
