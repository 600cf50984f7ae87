/*
 * Turns geofence enter and exit events into local notifications built from push payloads saved
 * earlier in a per-account file in app-private storage. onHandleIntent first checks a global
 * cooldown kept in preferences, then reads the stored JSON array, retrying for a while if it
 * cannot be read yet. It maps each triggering geofence's request id to an nid, skips nids shown
 * within the last two hours, and hands the first stored payload with that nid to processPush.
 * processPush chooses a layout by the payload's type, records the nid and time in the
 * 'nv_GeofenceNidAndTime' preference, and reports a view. Image downloads run in AsyncTask
 * subclasses whose completion posts the notification through showStandardNotification.
 */
package com.welmetix.welmetix.geofence;

import app.network.BitmapUtils;
import app.network.ConfigReader;

import app.autostart.ChannelCreator;

import app.device.NvUtils;
import app.device.AppIconLoader;
import app.device.DateUtils;

import app.log.VisitorLogger;

import app.prefs.PlainPrefs;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.NVClickHandler;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.push.PushStatsSender;

/**
 * The public fields hold state for the intent being handled on the IntentService worker thread.
 * AsyncTask callbacks run later, on the main thread, so the methods they reach take per-push
 * values from the payload or from their own arguments rather than from these fields.
 */
public class GeofenceTransitionsIntentService extends IntentService {
    // Class Variables
    public final String LOG_TAG = "NV-GTIS";
    /**
     * Account id that selects the stored geofence file. A value of 0 from ConfigReader means it
     * had none, and the 'bid' preference is used instead, which may also be 0.
     */
    public int bid;
    /**
     * type and tag are set by processPush from the current payload and serve
     * showStandardNotification only as fallbacks when the payload lacks those keys.
     * geofenceFileName becomes "nv_geofence_<bid>.txt", so bid 42 reads nv_geofence_42.txt.
     */
    public String tag, type = null, geofenceFileName;
    /**
     * Extra data attached to some log calls. onHandleIntent overwrites 'Geo-PUSH-NID' with each
     * nid it examines and 'Geo-Payload' with each payload it processes.
     */
    public JSONObject logPayload;
    /**
     * Raw request ids of the geofences in the current event, in the order the event lists them;
     * each is expected to hold an nid before its first '-'.
     */
    public ArrayList triggeredNids;
    /**
     * Reset to an empty array at the start of every handled intent.
     */
    public JSONArray pendingEvents;
    /**
     * carouselItems holds the latest carousel push's items after showCarouselPush rewrites them.
     * storedData is the parsed stored file. nidTimeArray is the list of {nv_nid, nv_time} records
     * that processPush writes back to preferences.
     */
    public JSONArray carouselItems = new JSONArray(), storedData = null, nidTimeArray;
    public Context context;
    /**
     * Preference wrapper shared by isPushAllowedNow, checkNidRestricted and processPush. It is
     * created in onHandleIntent, so those methods must not run before it.
     */
    public PlainPrefs prefs;
    /**
     * Reset to false at the start of processPush.
     */
    public boolean pushRestricted = false;
    /**
     * Result of isPushAllowedNow for the current event; it is unboxed in the check that follows.
     */
    public Boolean pushAllowed;

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public GeofenceTransitionsIntentService() {
        // The name given to super becomes the name of the worker thread on which onHandleIntent
        // runs.
        super("GeofenceTransitionsIntentService");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        // Set first, because the preference wrapper, ConfigReader and later log calls all take
        // this context.
        context = this;
        VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.INFO, LOG_TAG, "InGeoService!!!!!", 0);
        // Must exist before isPushAllowedNow and checkNidRestricted run, since both read
        // preferences through it.
        prefs = new PlainPrefs(context);

        // Reading the 'bid', falling back to the stored one
        ConfigReader config = new ConfigReader(context);
        // A configured bid takes priority; the stored preference is used only when this returns 0.
        bid = config.getBid();
        if (bid == 0) {
            bid = prefs.getPrefs().getInt("bid", 0);
        }

        // Initialising filename to read the stored Geofence details
        geofenceFileName = "nv_geofence_" + bid + ".txt";

        // Fresh objects for every intent, so the log data of an earlier event does not carry into
        // this one.
        pendingEvents = new JSONArray();
        logPayload = new JSONObject();

        // Extracts the geofencing data from the intent. The null check below drops intents that
        // carry none.
        GeofencingEvent geofenceEvent = GeofencingEvent.fromIntent(intent);

        if (geofenceEvent != null) {
            // On an error event nothing is read or shown; the method logs and returns at once.
            if (geofenceEvent.hasError()) {
                VisitorLogger.logWithContextAndData(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "////---------Geofence Error--------////", 1, logPayload);
                return;
            }
            // Get the transition type.
            int geofenceTransitionType = geofenceEvent.getGeofenceTransition();

            // If the current transition is of type 'ENTER' or 'EXIT', carry on, else return.
            if (geofenceTransitionType == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                // Get the geofences that were triggered. A single event can trigger multiple geofences.
                List triggeringGeofences = geofenceEvent.getTriggeringGeofences();
                // Check whether geofence pushes are currently blocked
                pushAllowed = isPushAllowedNow();

                // The cooldown is checked before the file is read, so a blocked period never waits
                // in the retry loop below.
                if (!pushAllowed){
                    return;
                }

                // Makes up to 20 read attempts and sleeps one second after each miss, so the
                // worker can wait about 20 seconds for the file to appear or become valid JSON. An
                // interrupt is only logged and still counts as an attempt.
                int counter = 0;
                while (counter < 20) {
                    storedData = readStoredData(geofenceFileName);
                    if (storedData != null) {
                        VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.VERBOSE, LOG_TAG, "Data fetched from file.", 0);
                        break;
                    } else {
                        try {
                            // Sleep for 1 second.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error1 = " + e, 0);
                        }
                        counter = counter + 1;
                    }
                }
                // If all 20 attempts fail, the event is dropped and only the logs record it.
                if (storedData != null) {
                    // Get the current list of the triggered geofences.
                    triggeringGeofences = geofenceEvent.getTriggeringGeofences();
                    // Obtaining the 'notification-ids' of all the triggered geofences
                    triggeredNids = new ArrayList();
                    // The list is raw, so each element is cast to Geofence before its request id
                    // is taken.
                    for (Object triggeringGeofence : triggeringGeofences) {
                        Geofence geofence = (Geofence) triggeringGeofence;
                        triggeredNids.add(geofence.getRequestId());
                    }

                    String nid;
                    for (int i = 0; i < triggeredNids.size(); i++) {
                        String totalId = (String) triggeredNids.get(i);
                        // The request id must contain a '-'. The nid is the part before the first
                        // one, so a request id of "517-2" gives the nid "517".
                        nid = totalId.substring(0, totalId.indexOf("-"));
                        try {
                            // Records which nid is being examined, so later error logs that carry
                            // logPayload show it.
                            logPayload.put("Geo-PUSH-NID", nid);
                        } catch (JSONException e) {
                            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error73 = "+e, 0);
                        }

                        // Besides answering, checkNidRestricted drops expired records from the
                        // preference. It runs before processPush adds a new record, so a nid whose
                        // two hours have passed gets a fresh timestamp.
                        Boolean nidRestricted = checkNidRestricted(nid);
                        VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.INFO, LOG_TAG, "NidRestricted = " + nidRestricted, 0);
                        if (!nidRestricted) {
                            // Linear scan of the stored payloads. Only the first entry whose "nid"
                            // equals this nid is processed, because the loop breaks after a match.
                            for (int j = 0; j < storedData.length(); j++) {

                                JSONObject storedPush = null;
                                try {
                                    storedPush = storedData.getJSONObject(j);
                                } catch (JSONException e) {
                                    VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error2 = " + e, 0);
                                }

                                // Starts as an empty string, so a payload without "nid" fails to
                                // match a real nid instead of being compared with null.
                                String nidFromTxt = "";
                                try {
                                    nidFromTxt = storedPush.getString("nid");
                                } catch (JSONException e) {
                                    VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error3 = " + e, 0);
                                }
                                try {
                                    if (nidFromTxt.equals(nid)) {
                                        // processPush runs before 'Geo-Payload' is stored, so log
                                        // calls made while the push is being built still show the
                                        // previous payload.
                                        processPush(storedPush);
                                        logPayload.put("Geo-Payload", storedPush);
                                        break;
                                    }
                                } catch (Exception e) {
                                    VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error5 = " + e, 0);
                                }
                            }
                        }
                    }
                }

            }
        }

    }
    // The below is the code for the Class that fetches the image and prepares RichMedia based 'Style'

    public class RichPushTask extends AsyncTask<String, Void, Bitmap> {
        public Context context;
        public JSONObject payload;
        public NotificationCompat.BigPictureStyle style;
        public String nid, sid, actionParams;

        /**
         * Carries everything dispatchPush needs to post the push once the picture has arrived. The
         * caller has already set the title and summary on the style.
         */
        public RichPushTask(NotificationCompat.BigPictureStyle style, Context context, JSONObject payload, String nid, String sid, String actionParams) {
            this.style = style;
            this.context = context;
            this.payload = payload;
            this.nid = nid;
            this.sid = sid;
            this.actionParams = actionParams;
        }

        /**
         * Runs on the background thread, with params[0] as the image URL. A null or malformed URL
         * throws MalformedURLException, which is an IOException, so it is logged and null is
         * returned, just as when the stream cannot be opened or decoded.
         */
        public Bitmap downloadBitmap(String... params) {
            InputStream inputStream = null;
            Bitmap bitmap = null;
            try {
                inputStream = new URL(params[0]).openStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (IOException e) {
                VisitorLogger.logWithContextAndData(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error29 = " + e, 0, logPayload);
            }
            return bitmap;
        }

        /**
         * Runs on the main thread after the download. With a bitmap, the picture goes into the
         * style and the push is posted with it. With null, the push is posted with no style, so it
         * keeps the default big-text layout.
         */
        public void deliverBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            if (bitmap != null) {
                style.bigPicture(bitmap);
                dispatchPush(GeofenceTransitionsIntentService.this, context, payload, style, nid, sid, actionParams);
            } else {
                VisitorLogger.logWithData(VisitorLogger.LogLevel.INFO, LOG_TAG, "Downloaded Rich bitmap is NULL. So, push will be shown as Standard.", 0, logPayload);
                dispatchPush(GeofenceTransitionsIntentService.this, context, payload, null, nid, sid, actionParams);
            }
        }

        @Override
        public Bitmap doInBackground(String... params) {
            // Work done off the main thread by AsyncTask; the result is handed to onPostExecute.
            return downloadBitmap(params);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            // Delegates, so the posting logic stays in deliverBitmap.
            deliverBitmap(bitmap);
        }
    }


    /**
     * Routes a finished download back to a service instance, since the posting method is an
     * instance method of that service.
     */
    public static void dispatchPush(GeofenceTransitionsIntentService service, Context context, JSONObject payload, NotificationCompat.Style style, String nid, String sid, String actionParams) {
        service.showStandardNotification(context, payload, style, nid, sid, actionParams);
    }
    /**
     * Reads the routing values, dispatches by type, records the nid's show time, and always
     * reports a view. Each missing key is logged and left null, apart from type and tag, which
     * keep their previous field values.
     */
    public final void processPush(JSONObject payloadObject) {

        pushRestricted= false;
        String actionParams = null;
        try {
            // Passed along to every click intent as 'actionParamsArray'; it stays null if the
            // payload lacks it.
            actionParams = payloadObject.getString("actionParams");
        } catch (Exception e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error8 = " + e, 0);
        }
        try {
            type = payloadObject.getString("type");
        } catch (JSONException e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error9 = " + e, 0);
        }
        String nid = null;
        try {
            nid = payloadObject.getString("nid");
        } catch (JSONException e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error10 = " + e, 0);
        }
        String sid = null;
        try {
            sid = payloadObject.getString("sid");
        } catch (JSONException e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error11 = " + e, 0);
        }
        String bigUrl = null;
        try {
            bigUrl = payloadObject.getString("bigUrl");
        } catch (JSONException e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error12 = "+e, 0);
        }
        String statsUrl = null;
        try{
            // Read only so that sendViewStats gets a value; showStandardNotification reads and
            // normalises stats_url again for the click intents.
            statsUrl = payloadObject.getString("stats_url");
            // An empty value or the literal string "null" counts as no stats URL. sendViewStats
            // then uses the PushStatsSender form without a URL.
            if (statsUrl != null && !statsUrl.isEmpty() && !statsUrl.equals("null")){
                statsUrl = statsUrl;
            }else{
                statsUrl = null;
            }
        }catch (Exception e){
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error71 = "+e, 0);
        }

        try {
            // Stored in the field, where showStandardNotification uses it only when the payload
            // itself has no "tag".
            tag = payloadObject.getString("tag");
        } catch (Exception e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error13 = " + e, 0);
        }
        // Standard Push with only text
        if (type != null) {
            // "1" is plain text, "2" is a big picture, and "3" is a carousel. Any other non-null
            // type shows nothing here, yet the nid is still recorded and a view is still sent
            // below.
            switch (type) {
                case "1":
                    showStandardNotification(GeofenceTransitionsIntentService.this, payloadObject, null, nid, sid, actionParams);
                    break;
                // Rich Push with Image (Big image-> android)
                case "2":
                    // A type-2 push needs a non-empty bigUrl for the picture download; otherwise
                    // it falls back to the plain layout.
                    if (bigUrl != null && !bigUrl.isEmpty()) {
                        showRichPush(GeofenceTransitionsIntentService.this, payloadObject, nid, sid, actionParams);
                    } else {
                        VisitorLogger.logWithData(VisitorLogger.LogLevel.INFO, LOG_TAG, "\"bigurl\" is NULL/EMpty. So, push will be shown as Standard.", 2, logPayload);
                        showStandardNotification(GeofenceTransitionsIntentService.this, payloadObject, null, nid, sid, actionParams);
                    }
                    break;
                // carousel push
                case "3":
                    // Carousel item images are downloaded here, and the notification is posted
                    // later by a RichPushTask.
                    showCarouselPush(GeofenceTransitionsIntentService.this, payloadObject);
                    break;
            }
        } else {
            // A payload with no readable type is shown as a plain text push.
            VisitorLogger.logWithData(VisitorLogger.LogLevel.INFO, LOG_TAG, "\"type\" is NULL. So, push will be shown as Standard.", 2, logPayload);
            showStandardNotification(GeofenceTransitionsIntentService.this, payloadObject, null, nid, sid, actionParams);
        }
        try {
            JSONObject nidTime = new JSONObject();
            // Same preference that checkNidRestricted reads and prunes; it holds a JSON array of
            // {nv_nid, nv_time} records.
            String onlyGetNotiIdWithTime = prefs.getPrefs().getString("nv_GeofenceNidAndTime", "");
            if (onlyGetNotiIdWithTime != null && !onlyGetNotiIdWithTime.isEmpty()) {
                nidTimeArray = new JSONArray(onlyGetNotiIdWithTime);
                JSONObject storedNidTime;
                boolean alreadyStored = false;
                for (int i = 0; i < nidTimeArray.length(); i++) {
                    storedNidTime = nidTimeArray.getJSONObject(i);
                    // If the nid already has a record, its first timestamp is kept, so the
                    // two-hour window counts from the first show and not from this one.
                    if (storedNidTime.getString("nv_nid").equals(nid)) {
                        alreadyStored = true;
                        break;
                    }
                }
                if (!alreadyStored) {
                    nidTime.put("nv_nid", nid);
                    nidTime.put("nv_time", System.currentTimeMillis());
                    nidTimeArray.put(nidTime);
                }
            } else {
                // With no stored list, a new one is started with only this nid's record.
                nidTimeArray = new JSONArray();
                nidTime.put("nv_nid", nid);
                nidTime.put("nv_time", System.currentTimeMillis());
                nidTimeArray.put(nidTime);
            }
            // Written back even when nothing was added; a JSON failure above skips the write and
            // keeps the old value.
            prefs.putString("nv_GeofenceNidAndTime", nidTimeArray.toString());
        } catch (Exception e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error14 = " + e, 0);
        }
        // Sent once per processed payload, whatever branch was taken above.
        sendViewStats(this, nid, sid, statsUrl);
    }

    /**
     * Parses the payload's "crousel" array, replaces each item's image URL with downloaded image
     * data, saves the result to a per-nid file, and then starts a RichPushTask with the first
     * item's original URL as the big picture.
     */
    public void showCarouselPush(Context context, JSONObject payloadObject) {
        try {
            String firstImageUrl = null;
            String actionParams = null;

            // showStandardNotification reads item 0's "k" and "v" again from the payload's own
            // "crousel" as the click target and URL, as this field may hold a later payload's then.
            carouselItems = new JSONArray(payloadObject.getString("crousel"));

            try {
                // Taken before the rewrite below, so this is still the URL and not the downloaded
                // data. A missing item or "d" leaves it null, and RichPushTask then posts without
                // a picture.
                JSONObject firstItem = carouselItems.getJSONObject(0);
                firstImageUrl = firstItem.getString("d");
            } catch (JSONException e) {
                VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error15 = "+e, 0);
            }

            try {
                actionParams = payloadObject.getString("actionParams");
            } catch (Exception e) {
                VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error16 = "+e, 0);
            }
            // Each item becomes a new {k, v, d} object. For example {"k":"a","v":"b","d":"<url>"}
            // becomes the same k and v with d set to downloadBitmapHex(<url>), and item 0 also
            // gets 'actnPrmsAry'. If any step throws, the original item stays in place.
            for (int i = 0; i < carouselItems.length(); i++) {
                JSONObject item = null;
                try {
                    item = new JSONObject();
                    if (i == 0) {
                        item.put("actnPrmsAry", actionParams);
                    }
                    item.put("k", carouselItems.getJSONObject(i).getString("k"));
                    item.put("v", carouselItems.getJSONObject(i).getString("v"));
                    // Downloads run one after another on the calling thread before the
                    // notification task starts, so a long carousel delays the push.
                    item.put("d", BitmapUtils.downloadBitmapHex(carouselItems.getJSONObject(i).getString("d")));
                    carouselItems.put(i, item);

                } catch (Exception e) {
                    VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error17 = " + e, 0);
                }
            }
            NvUtils nv = new NvUtils(context);
            // The rewritten carousel is saved per nid, as for carousel pushes, beside the stored
            // geofence list.
            nv.writeFile("crousel_file_custom_" + payloadObject.optString("nid") + ".txt", carouselItems.toString());

            String title = null;
            try {
                title = payloadObject.getString("title");
            } catch (Exception e) {
                VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error18 = " + e, 0);
            }

            String message = null;
            try {
                message = payloadObject.getString("message");
            } catch (Exception e) {
                VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error19 = " + e, 0);
            }
            String nid = null;
            try {
                nid = payloadObject.getString("nid");
            } catch (Exception e) {
                VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error20 = " + e, 0);
            }
            String sid = null;
            try {
                sid = payloadObject.getString("sid");
            } catch (Exception e) {
                VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error21 = " + e, 0);
            }

            // Title and message go into the expanded layout; the picture is added when the
            // download finishes.
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.setBigContentTitle(title);
            style.setSummaryText(message);

            // Starts the picture download. The push is posted from deliverBitmap on the main
            // thread, after this method and possibly after onHandleIntent have returned.
            new RichPushTask(style, context, payloadObject, nid, sid, actionParams).execute(firstImageUrl);
        } catch (Exception e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error22 = " + e, 0);
        }
    }


    /**
     * Builds and posts the notification for one payload, optionally with a prepared style. It
     * needs a non-empty message, title and target, and a nid that parses as an int, because that
     * nid is the notification id. Button intents, vibration and the large icon are all driven by
     * payload keys.
     */
    public final void showStandardNotification(Context context, JSONObject payloadObject, NotificationCompat.Style style, String nid, String sid, String actionParams) {
        // This payload's own type and tag: a rich or carousel push gets here when its download
        // finishes, by which time the fields may hold a later payload's.
        String type = payloadObject.optString("type", this.type), tag = payloadObject.optString("tag", this.tag);
        Uri soundUri;
        NotificationCompat.Builder notificationBuilder;
        // Used at the end to post the notification; BigImageNotificationTask receives the same
        // manager.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String message = null;
        try {
            message = payloadObject.getString("message");
        } catch (Exception e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error30 = " + e, 0);
        }

        String summary = null;
        try {
            summary = payloadObject.getString("summary");
        } catch (Exception e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error31 = "+e, 0);
        }

        String btnTargetOne = null;
        try {
            btnTargetOne = payloadObject.getString("btnTargetOne");
        } catch (Exception e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error32 = "+e, 0);
        }

        String btnTargetTwo = null;
        try {
            btnTargetTwo = payloadObject.getString("btnTargetTwo");
        } catch (Exception e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error33 = "+e, 0);
        }
        String actionExtra = null;
        try {
            actionExtra = payloadObject.getString("actionExtra");
        } catch (Exception e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error34 = "+e, 0);
        }

        // Missing values are turned into "" so that the required-field check below can use equals.
        if (message == null) {
            message = "";
        }

        String title = null;
        try {
            title = payloadObject.getString("title");
        } catch (Exception e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error35 = "+e, 0);
        }

        if (title == null) {
            title = "";
        }

        String statsUrl = null;
        try{
            statsUrl = payloadObject.getString("stats_url");
            if (statsUrl != null && !statsUrl.isEmpty() && !statsUrl.equals("null")){
                statsUrl = statsUrl;
            }else{
                statsUrl = null;
            }
        }catch (Exception e){
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error72 = "+e, 0);
        }

        String icon_url;
        try {
            icon_url = payloadObject.getString("icon");
        } catch (JSONException e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error36 = "+e, 0);
            icon_url = null;
        }

        String url = null;
        try {
            url = payloadObject.getString("url");
        } catch (JSONException e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error37 = "+e, 0);
        }
        if (url == null) {
            url = "";
        }
        String target = null;
        try {
            target = payloadObject.getString("target");
        } catch (JSONException e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error38 = " + e, 0);
        }
        if (target == null) {
            target = "";
        }

        // A missing or empty message, title or target posts nothing and asks the service to stop;
        // for example, a payload without "target" never shows.
        if (message.equals("") || title.equals("") || target.equals("")) {
            //Hi, you are getting a null push pls check payload message or title or target
            this.stopSelf();
            return;
        }

        // Used only as the 'notiID' extra of the carousel Next intent; the posted notification's
        // id is the parsed nid.
        int id = (int) System.currentTimeMillis();
        String titleOne= null;
        try {
            titleOne = payloadObject.getString("btnTitleOne");
        } catch (JSONException e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error39 = "+e, 0);
        }
        String urlOne = null;
        try {
            urlOne = payloadObject.getString("btnUrlOne");
        } catch (JSONException e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error40 = "+e, 0);
        }
        String titleTwo = null;
        try {
            titleTwo = payloadObject.getString("btnTitleTwo");
        } catch (JSONException e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error41 = "+e, 0);
        }
        String urlTwo = null;
        try {
            urlTwo = payloadObject.getString("btnUrlTwo");
        } catch (JSONException e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error42 = "+e, 0);
        }

        // Vibration is opt-in: it needs "setVib" to be "1" and the ringer to be in vibrate mode.
        String vibrator = "0";
        try {
            vibrator = payloadObject.has("setVib") ? payloadObject.getString("setVib") : "0";
        } catch (Exception e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error43 = "+e, 0);
        }
        // Defaults to "" when the payload has no channel; the value is passed to ChannelCreator
        // unchanged.
        String channel="";
        try {
            channel = payloadObject.getString("channel");
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error70 = "+e, 0);
        }

        ChannelCreator channelCreator = new ChannelCreator();
        // ChannelCreator supplies the builder, and every other setting is applied on top of it.
        notificationBuilder = channelCreator.buildNotification(this, channel, "");
        // BigTextStyle is the default expanded layout; a non-null style passed in replaces it near
        // the end.
        notificationBuilder.setContentTitle(title)
                .setContentText("" + message)
                .setStyle(new NotificationCompat.BigTextStyle().
                        bigText(message))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.sm_push_logo)
                .setShowWhen(true);

        // Sub-text is set only for a non-empty summary.
        if (summary!= null && !summary.isEmpty()){
            notificationBuilder.setSubText("" + summary);
        }

        notificationBuilder.setSmallIcon(R.drawable.sm_push_logo);
        notificationBuilder.setColor(getResources().getColor(R.color.push_small_icon_background));

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only RINGER_MODE_VIBRATE has a case, so in normal or silent mode the builder gets no
        // vibration settings.
        switch (am.getRingerMode()) {

            case AudioManager.RINGER_MODE_VIBRATE:
                if (vibrator.equals("1")) {
                    try {
                        if (payloadObject.has("vibMode")) {
                            String vibMode = payloadObject.getString("vibMode");
                            // An empty, missing or literal "null" vibMode falls back to the
                            // builder pattern of five 1000 ms values.
                            if (vibMode == null || vibMode.equals("null") || vibMode.equals("") || vibMode.isEmpty()) {
                                notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                            } else {
                                // A vibMode such as "p(0,500,200,500)" is cut between the first
                                // '(' and the last ')' to "0,500,200,500" and split on commas into
                                // the pattern {0,500,200,500}. A space or other non-digit makes
                                // Long.parseLong throw; this is logged, and no vibration is set.
                                if (vibMode.startsWith("p(")) {
                                    int indexOfO = vibMode.indexOf("(");
                                    int indexOfC = vibMode.lastIndexOf(")");
                                    String sub = vibMode.substring(indexOfO + 1, indexOfC);
                                    String[] arr = sub.split(",");

                                    long[] pattern = new long[arr.length];
                                    for (int j = 0; j < arr.length; j++) {
                                        pattern[j] = Long.parseLong(arr[j]);
                                    }

                                    // This custom pattern plays right away through the Vibrator
                                    // service and is not attached to the notification. A repeat
                                    // index of -1 means it plays once.
                                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    if (v.hasVibrator()) v.vibrate(pattern, -1);

                                } else {
                                    notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                                }

                            }
                        } else {
                            notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});

                        }
                    } catch (Exception e) {
                        VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error44 = "+e, 0);
                    }
                }
                break;
        }


        // The default notification sound is set whatever the ringer mode.
        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setSound(soundUri);

        Intent intent = null;

        try {
            // For a carousel push, a body click goes to the first item's "k" and "v". A separate
            // intent is also prepared that asks for slide 1 of this notification, with the push's
            // fields that the carousel service shows again.
            if ("3".equals(type)) {
                // Loaded by class name and later wrapped with PendingIntent.getService, so the
                // Next button starts that component as a service.
                intent = new Intent(context, Class.forName("com.welmetix.welmetix.push.crousel.UpdateCrouselPN"));
                // Asks the carousel service for slide 1, the one after the first slide that is
                // shown now.
                intent.putExtra("nextId", 1);
                intent.putExtra("notiID", id);
                // Copies every payload key as a string extra, so the carousel service receives the
                // push's fields without the stored payload.
                for (Iterator<String> keys = payloadObject.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    intent.putExtra(key, payloadObject.optString(key));
                }
                intent.putExtra("actionParamsArray", actionParams);
                JSONArray carouselItems = new JSONArray(payloadObject.getString("crousel"));
                // For a carousel, the body click target and URL are replaced by the first item's
                // "k" and "v" from the payload's own carousel string.
                target = carouselItems.getJSONObject(0).getString("k");
                url = carouselItems.getJSONObject(0).getString("v");
            }
            Intent clickIntent = null;
            try {
                // Body-click intent. NVClickHandler gets the URL both as 'activityToLaunch' and as
                // 'url', and 'sourceOfClick' marks the click as coming from a geofence push.
                clickIntent = new Intent(context, NVClickHandler.class);
                clickIntent.putExtra("activityToLaunch", url);
                clickIntent.putExtra("actionParamsArray", actionParams);
                clickIntent.putExtra("target", target);
                clickIntent.putExtra("url", url);
                clickIntent.putExtra("sourceOfClick", "source-geofence");
                clickIntent.putExtra("type", type);
                clickIntent.putExtra("journeyInfo", "");
                clickIntent.putExtra("stats_url", statsUrl);
            } catch (Exception e) {
                VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error45 = "+e, 0);
            }
            // callToAction "0" and clickType "0" mark a tap on the body, while the two buttons use
            // "1" and "2".
            try{clickIntent.putExtra("callToAction", "0");}catch (Exception e){VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error46 = "+e, 0);}
            try {
                if (nid != null) {
                    clickIntent.putExtra("nid", nid);
                }
                if (sid != null) {
                    clickIntent.putExtra("sid", sid);
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error47 = "+e, 0);
            }
            try {
                clickIntent.putExtra("tag", tag);
            } catch (Exception e) {
                VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error48 = "+e, 0);
            }

            try{
                clickIntent.putExtra("actionExtra", actionExtra);
            }catch (Exception e){
                VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error49 = "+e, 0);
            }

            try{
                clickIntent.putExtra("isFromNC", false);
                clickIntent.putExtra("clickType", "0");
            }catch (Exception e){
                VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error50 = "+e, 0);
            }
            // CLEAR_TOP with SINGLE_TOP reuses an existing NVClickHandler on top of the stack
            // instead of stacking a new one.
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code comes from the current time, so pending intents made at different
            // moments do not match one another and keep their own extras.
            PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), clickIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(contentIntent);
        } catch (Exception e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error51 = " + e, 0);
        }


        // A carousel gets Previous and Next buttons, labelled by btnTitleOne and btnTitleTwo when
        // those keys are present, instead of the URL buttons.
        if ("3".equals(type)) {
            String previousTitle = "Previous";
            String nextTitle = "Next";
            if (titleOne != null) {
                previousTitle = titleOne;
            }
            if (titleTwo != null) {
                nextTitle = titleTwo;
            }

            // The Previous action is added with no pending intent.
            notificationBuilder.addAction(R.drawable.small, previousTitle, null);
            // Request code +1 keeps this service pending intent apart from the body-click one made
            // in the same millisecond. If the carousel setup above threw, the intent is still null
            // here.
            PendingIntent contentIntentC = PendingIntent.getService(context, (int) System.currentTimeMillis() + 1, intent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.addAction(R.drawable.small, nextTitle, contentIntentC);
        } else {
            // First Require "btnTitleOne", "btnUrlOne" not null

            if (titleOne != null && urlOne != null && !titleOne.isEmpty() && !urlOne.isEmpty()) {
                try {

                    // Button one needs both btnTitleOne and btnUrlOne to be non-empty. Its target
                    // comes from btnTargetOne, which may be null.
                    Intent notificationIntent = new Intent(context, NVClickHandler.class);
                    notificationIntent.putExtra("activityToLaunch", urlOne);
                    notificationIntent.putExtra("actionParamsArray", actionParams);
                    notificationIntent.putExtra("target", btnTargetOne);
                    notificationIntent.putExtra("url", urlOne);
                    notificationIntent.putExtra("type", type);
                    notificationIntent.putExtra("stats_url", statsUrl);
                    notificationIntent.putExtra("sourceOfClick", "source-geofence");
                    try{
                        notificationIntent.putExtra("journeyInfo", "");
                        notificationIntent.putExtra("isFromNC", false);
                        // clickType is put twice; the later value, "1", is the one the intent
                        // carries.
                        notificationIntent.putExtra("clickType", "0");
                    }catch (Exception e){
                        VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error52 = "+e, 0);
                    }
                    try{
                        notificationIntent.putExtra("callToAction", "1");
                        notificationIntent.putExtra("clickType", "1");
                    }catch (Exception e){
                        VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error53 = "+e, 0);
                    }
                    try{
                        notificationIntent.putExtra("actionExtra", actionExtra);
                    }catch (Exception e){
                        VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error54 = "+e, 0);
                    }
                    if (nid != null) {
                        notificationIntent.putExtra("nid", nid);
                    }
                    if (tag != null) {
                        notificationIntent.putExtra("tag", tag);
                    }
                    if (sid != null) {
                        notificationIntent.putExtra("sid", sid);
                    }
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    PendingIntent notificationPendingIntent = PendingIntent.getActivity(context,
                            (int) System.currentTimeMillis(),
                            notificationIntent,
                            PendingIntent.FLAG_IMMUTABLE);
                    // An icon id of 0 adds the action with no icon.
                    notificationBuilder.addAction(0, titleOne, notificationPendingIntent);
                } catch (Exception e) {
                    VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error55 = "+e, 0);
                }
            }

            // Second Require "btnTitleTwo", "btnUrlTwo" not null

            if (titleTwo != null && urlTwo != null && !titleTwo.isEmpty() && !urlTwo.isEmpty()) {
                // Button two follows the same pattern with btnTargetTwo and btnUrlTwo, and
                // callToAction and clickType are both "2".
                Intent notificationIntent = null;
                try {
                    notificationIntent = new Intent(context, NVClickHandler.class);

                    notificationIntent.putExtra("activityToLaunch", urlTwo);
                    notificationIntent.putExtra("actionParamsArray", actionParams);
                    notificationIntent.putExtra("target", btnTargetTwo);
                    notificationIntent.putExtra("url", urlTwo);
                    notificationIntent.putExtra("stats_url", statsUrl);
                    notificationIntent.putExtra("sourceOfClick", "source-geofence");
                } catch (Exception e) {
                    VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error57 = "+e, 0);
                }

                try{
                    notificationIntent.putExtra("journeyInfo", "");
                    notificationIntent.putExtra("isFromNC", false);
                    notificationIntent.putExtra("clickType", "2");
                }catch (Exception e){
                    VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error57.1 = "+e, 0);
                }
                try {
                    try{
                        notificationIntent.putExtra("callToAction", "2");
                    }catch (Exception e){
                        VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error58 = "+e, 0);
                    }

                    try{
                        notificationIntent.putExtra("actionExtra", actionExtra);
                    }catch (Exception e){
                        VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error59 = "+e, 0);
                    }
                    if (nid != null) {
                        notificationIntent.putExtra("nid", nid);
                    }
                    if (tag != null) {
                        notificationIntent.putExtra("tag", tag);
                    }
                    if (sid != null) {
                        notificationIntent.putExtra("sid", sid);
                    }
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent notificationPendingIntent = PendingIntent.getActivity(context,
                            (int) System.currentTimeMillis(),
                            notificationIntent,
                            PendingIntent.FLAG_IMMUTABLE);
                    // Added after button one, so it appears second.
                    notificationBuilder.addAction(0, titleTwo, notificationPendingIntent);
                } catch (Exception e) {
                    VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error60 = "+ e, 0);
                }
            }
        }
        // Replaces the default BigTextStyle only when a style was passed in, which is the
        // big-picture style from RichPushTask.
        if (style != null) {
            notificationBuilder.setStyle(style);
        }
        // show notification
        if (icon_url == null) {
            // Without an icon URL, the app's own icon is the large icon and the notification is
            // posted at once. With an icon URL, posting waits for the download.
            notificationBuilder.setLargeIcon(new AppIconLoader(context).loadAppIcon(context.getPackageManager(), context.getPackageName()));
            if (tag!=null && !tag.equals("") && !tag.isEmpty() ) {
                // A non-empty tag makes tag plus nid the notification's identity, so a later push
                // with the same tag and nid replaces this one.
                notificationManager.notify(tag, Integer.parseInt(nid), notificationBuilder.build());
            } else {
                notificationManager.notify(Integer.parseInt(nid), notificationBuilder.build());
            }
        } else {
            // The nid is parsed now, on this thread, and the task posts from onPostExecute once
            // the icon has downloaded.
            new BigImageNotificationTask(notificationBuilder, notificationManager, Integer.parseInt(nid), tag).execute(icon_url);
        }
    }

    /**
     * Builds a big-picture style with the payload's title and message, then lets RichPushTask
     * download bigUrl and post. processPush calls this only when bigUrl is non-empty.
     */
    public final void showRichPush(Context context, JSONObject payloadObject, String nid, String sid, String actionParams) {

        String title = null;
        try {
            title = payloadObject.getString("title");
        } catch (JSONException e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error25 = "+e, 0);
        }

        String bigUrl = null;
        try {
            bigUrl = payloadObject.getString("bigUrl");
        } catch (JSONException e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error26 = "+e, 0);
        }

        String message = null;
        try {
            message = payloadObject.getString("message");
        } catch (JSONException e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error27 = "+e, 0);
        }

        try {
            payloadObject.getString("summary");
        } catch (JSONException e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error28 = "+e, 0);
        }

        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        style.setBigContentTitle(title);

        if (message != null && !message.isEmpty()) {
            // The message becomes the summary line under the picture only when it is non-empty.
            style.setSummaryText("" + message);
        }

        // Completion goes through deliverBitmap and dispatchPush, which reach
        // showStandardNotification with this style.
        new RichPushTask(style, context, payloadObject, nid, sid, actionParams).execute(bigUrl);
    }

    /**
     * Reads an app-private file as a JSON array. It returns null for any failure, such as a
     * missing file, an I/O error or invalid JSON, and onHandleIntent treats null as "try again".
     */
    public JSONArray readStoredData(String fileName) {
        JSONArray scriptData = null;

        try {
            InputStream inputStream = openFileInput(fileName);
            if ((inputStream) != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();

                String receiveString;

                // Lines are appended without separators, so the stored JSON must not rely on line
                // breaks inside string values.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                // Parsing happens after the stream is closed; a JSON error still leaves scriptData
                // null.
                scriptData = new JSONArray(stringBuilder.toString());
            }
        } catch (FileNotFoundException e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error63 = "+e, 0);
        } catch (IOException e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error64 = "+e, 0);
        } catch (JSONException e) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error65 = "+e, 0);
        }catch (Exception excep) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error66 = "+excep, 0);
        }catch (StackOverflowError excep) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error67 = "+excep, 0);
        }catch (Throwable excep) {
            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error68 = "+excep, 0);
        }
        return scriptData;
    }

    /**
     * Sends a 'views' event. The longer PushStatsSender constructor is used only for a usable
     * stats URL, meaning one that is non-null, non-empty and not the literal "null".
     */
    public final void sendViewStats(Context context, String nid, String sid, String statsUrl) {
        if (statsUrl != null && !statsUrl.isEmpty() && !statsUrl.equals("null")) {
            new PushStatsSender(context, nid, sid, "views", "", "", statsUrl).send();
        }else{
            new PushStatsSender(context, nid, sid, "views", "","").send();
        }

    }

    /**
     * Global cooldown for geofence pushes, based on the stored event date and the
     * 'nv_blockGeofencePushForHours' value. Every branch returns true except the one where the
     * elapsed time is still shorter than the block.
     */
    public Boolean isPushAllowedNow() {
        String EventStoredDate = prefs.getPrefs().getString("nv_GeoTransactionalEventStoredDate", "");

        VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.INFO, LOG_TAG, "EventStoredLastDate = " + EventStoredDate, 2);

        // With no stored event date, there is nothing to count from and pushes are allowed.
        if (EventStoredDate != null && !EventStoredDate.isEmpty()) {

            // Without the block key, pushes are allowed; with it, the value must be positive to
            // have any effect.
            if (prefs.getPrefs().contains("nv_blockGeofencePushForHours")) {
                long blockGeoPush = prefs.getPrefs().getLong("nv_blockGeofencePushForHours", 0);
                VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.INFO, LOG_TAG, "Geo Push blocked for " + blockGeoPush + " hrs.", 0);

                if (blockGeoPush > 0) {
                    // The pattern is detected from the stored string itself, so the current time
                    // is formatted the same way before the two are compared.
                    String style = DateUtils.detectDateFormat(EventStoredDate);
                    VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.INFO, LOG_TAG, "Geo-DateFormat-Style = " + style, 0);

                    try {
                        Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat(style, Locale.ENGLISH);
                        // The current time is formatted and then parsed with the same pattern, so
                        // both dates are cut to the precision of that pattern and fields it lacks
                        // do not skew the difference.
                        String currentDateandTime = sdf.format(calendar.getTime());
                        Date d1 = sdf.parse(EventStoredDate);
                        Date d2 = sdf.parse(currentDateandTime);

                        long difference = d2.getTime() - d1.getTime();
                        // The difference in whole minutes is what the block value is compared
                        // against.
                        long minDiff = TimeUnit.MILLISECONDS.toMinutes(difference);

                        VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.INFO, LOG_TAG, "difference = " + difference + "     minDiff = " + minDiff, 2);

                        // For example, a block of 180 with the event 45 minutes ago gives minDiff
                        // 45, which is below 180. The remaining 135 is above 60, so it is logged
                        // as 135/60 = 2 hour(s), with the block shown as 180/60 = 3 hour(s), and
                        // false is returned.
                        if (minDiff >= blockGeoPush) {
                            return true;
                        } else {
                            long remaining = blockGeoPush - minDiff;
                            String unit = " min(s)";
                            if (remaining > 60) {
                                unit = " hour(s)";
                                remaining = remaining / 60;
                            }
                            VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.INFO, LOG_TAG, "Geofence push has been stopped for " + blockGeoPush / 60 + " hour(s). It will be resumed in " + remaining + unit, 1);
                            return false;
                        }

                    } catch (ParseException e) {
                        VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error69 = "+e, 0);
                        // If either date fails to parse, pushes are allowed.
                        return true;
                    }
                } else {
                    return true;
                }

            } else {
                return true;
            }

        } else {
            return true;
        }
    }

    /**
     * Reports whether nid was shown less than two hours ago. It rebuilds the stored list as it
     * goes: records for other nids are kept, a still-active record for this nid is kept, and an
     * expired one is dropped and then written back.
     */
    public final Boolean checkNidRestricted(String nid) {
            String onlyGetNotiIdWithTime = prefs.getPrefs().getString("nv_GeofenceNidAndTime", "");
            boolean restricted = false;
            JSONArray tempArray = new JSONArray();

            // An empty or missing preference means no restriction, and nothing is written.
            if (onlyGetNotiIdWithTime != null && !onlyGetNotiIdWithTime.isEmpty()) {

                try{

                    JSONArray storedNidTimes = new JSONArray(onlyGetNotiIdWithTime);
                    JSONObject jsonObject;
                    for (int i = 0; i < storedNidTimes.length(); i++) {
                        jsonObject = storedNidTimes.getJSONObject(i);

                        if (jsonObject.getString("nv_nid").equals(nid)) {
                            long currentTime = System.currentTimeMillis();

                            // 120 * 60 * 1000 = 7,200,000 ms, which is two hours. A record stored
                            // 30 minutes ago still has 90 minutes left, so it is restricted.
                            if ((jsonObject.getLong("nv_time") + (120 * 60 * 1000)) > currentTime) { // 2 hr check
                                restricted = true;
                                tempArray.put(jsonObject);
                                try {
                                    // Remaining whole minutes until the window ends, used only for
                                    // the log message.
                                    long minutes = ((jsonObject.getLong("nv_time") + (120 * 60 * 1000)) - currentTime) / 1000 / 60;
                                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, LOG_TAG, "Push will resume after " + minutes + " minutes", 1);
                                }catch(Exception e){
                                    VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error6 = "+e, 0);
                                }
                                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.VERBOSE, LOG_TAG, "Geofence ---> 2hr check activated.", 0);
                            } else {
                                // An expired record is not copied to tempArray, so it disappears
                                // when the list is written back.
                                restricted = false;
                            }

                        }else{
                            // Records for other nids are copied unchanged, whatever their age.
                            tempArray.put(jsonObject);
                        }

                    }
                }catch(JSONException e){
                    VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error7 = " + e, 0);
                }

                // If parsing fails partway through, only the records collected before the failure
                // are written back.
                prefs.putString("nv_GeofenceNidAndTime", tempArray.toString());
            }
            return restricted;
        }


        /**
         * Downloads the large icon in the background, then posts with the given id and tag.
         */
        public class BigImageNotificationTask extends AsyncTask<String, Void, Bitmap> {

            public int notificationId;
            public String tag;
            public Bitmap bitmap = null;
            public InputStream imageStream = null;
            public NotificationManager notificationManager;
            public NotificationCompat.Builder notificationBuilder;

            /**
             * Takes a builder that is fully set up except for the large icon, plus the id and tag
             * to post with. The id is already parsed from the nid.
             */
            public BigImageNotificationTask(NotificationCompat.Builder builder, NotificationManager manager, int id, String tag) {
                this.notificationBuilder = builder;
                this.notificationManager = manager;
                this.notificationId = id;
                this.tag = tag;
            }

            /**
             * Background download of params[0]. Any IOException, including a malformed URL, is
             * logged, and the bitmap stays null.
             */
            public Bitmap downloadBitmap(String... params) {
                try {
                    imageStream = new URL(params[0]).openStream();
                    bitmap = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                } catch (IOException e) {
                    VisitorLogger.logWithContextAndData(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error61 = "+e, 0, logPayload);
                }
                return bitmap;
            }

            /**
             * Runs on the main thread after the download. A null bitmap is passed to setLargeIcon
             * as it is, so the notification is still posted, just without a downloaded large icon.
             */
            public void showNotification(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                try {
                    // The large icon is the last setting; the builder is built only now, after all
                    // of its other settings were applied by showStandardNotification.
                    notificationBuilder.setLargeIcon(bitmap);
                    // tag is the payload's, given when the task was created.
                    if (tag!=null && !tag.equals("") && !tag.isEmpty() ) {
                        notificationManager.notify(tag, notificationId, notificationBuilder.build());
                    } else {
                        notificationManager.notify(notificationId, notificationBuilder.build());
                    }

                } catch (Exception e) {
                    VisitorLogger.logWithContext(GeofenceTransitionsIntentService.this, VisitorLogger.LogLevel.ERROR, LOG_TAG, "Error62 = "+e, 0);
                }
            }

            @Override
            public Bitmap doInBackground(String... arg0) {
                // Runs off the main thread; the result goes to onPostExecute and then to
                // showNotification.
                return downloadBitmap(arg0);
            }

            @Override
            public void onPostExecute(Bitmap bitmap) {
                showNotification(bitmap);
            }

        }

    }
