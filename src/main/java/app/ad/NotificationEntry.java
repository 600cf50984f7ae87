/*
 * One serializable record per banner. loadList and saveList read and write whole lists of these,
 * so every change is a read-modify-write of the list.
 */
package app.ad;

import java.io.Serializable;

/**
 * Per-banner counters kept in prefs "NotificationLists" as a Java-serialized ArrayList (see
 * LocalDataManager). The field layout is part of the stored form: keep it stable.
 */
public class NotificationEntry implements Serializable {

    /**
     * Fixed, so stored lists still deserialize after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    public String notificationId;
    /** Times the banner was shown today (limit noOfTimesPerUser). */
    public int showCount;
    /** Times the banner was shown in this app launch (limit noOfTimesPerAL); reset at start-up. */
    public int launchCount;

    public NotificationEntry() {
    }
}
