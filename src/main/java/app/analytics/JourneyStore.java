/*
 * A thin wrapper over PlainPrefs. storeJourneyInfo overwrites the single saved value, and
 * getJourney reads it back.
 */
package app.analytics;

import android.content.Context;

import app.prefs.PlainPrefs;

/**
 * Keeps the journey info of the last clicked push under "nv_journeyInfo"; EventTracker sends it
 * with each event as "journey".
 */
public class JourneyStore {
    public PlainPrefs prefs;

    public JourneyStore(Context context) {
        this.prefs = new PlainPrefs(context);
    }

    public void storeJourneyInfo(String journeyInfo) {
        prefs.putString("nv_journeyInfo", journeyInfo);
    }

    /**
     * Returns null when no journey is stored.
     */
    public StringBuilder getJourney() {
        String journey = prefs.getPrefs().getString("nv_journeyInfo", null);
        // An empty stored value counts as absent, so storing "" also makes getJourney return null.
        if (journey == null || journey.isEmpty()) {
            return null;
        }
        return new StringBuilder(journey);
    }
}
