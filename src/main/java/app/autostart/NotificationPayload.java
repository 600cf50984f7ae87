/*
 * Turns the extras of one incoming push message into typed fields and builds the PendingIntents
 * that run when the user taps the notification or one of its parts. A caller creates an instance
 * from an Intent, whose Bundle is taken out through NvUtils, or from a Bundle directly. It must
 * then call parseExtras before reading any getter or calling buildPendingIntent, because every
 * field stays null until parseExtras fills it. parseExtras reads the common string extras first,
 * then the "type" value decides how the "crousel" JSON string is read: rating fields for "8",
 * sticky image slots for "11", carousel slots for "3" and "6", and styling keys for "13".
 * buildPendingIntent picks a target and URL from those parsed fields based on what was tapped. It
 * writes clickIntent, callToAction and clickTypeKey on the instance and increments the static
 * requestCount.
 */
package app.autostart;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import app.device.AppIconLoader;
import app.device.NvUtils;
import app.log.VisitorLogger;

import com.welmetix.welmetix.internal.NVClickHandler;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the parsed data of one push. All fields are public and mutable, so callers may read or
 * overwrite them directly as well as through the getters.
 */
public class NotificationPayload {

    /**
     * Only the type "11" branch fills this list. An empty sticky array gives four "noImage"
     * entries. A two-element array gives its two "d" URLs followed by two "noImage" entries. A
     * slot whose "d" read fails adds nothing, so the URLs after it sit one position lower.
     */
    public ArrayList<String> imageUrls;
    public Context context;
    /**
     * Most of these come from the extras key of the same or a similar name and become "" when the
     * key is absent or its value is not a String. Fields set only inside a type branch stay null
     * for other types: the carousel fields, the colours, the timer values and the alternate texts.
     */
    public String journeyInfo, title, message, summary, ratingApi, icon, bigImageUrl,askReviewResult ,url, target, sound, channelName, statsUrl, buttonOneTarget, buttonOneUrl, buttonTwoTarget, buttonTwoUrl, buttonOneTitle, buttonTwoTitle, tag, actionParams, timerEnd, timerThreshold, backgroundColor, carouselValue1, titleColor, messageColor, carouselKey1, carouselValue2, carouselKey2, channelId,clickId;
    public String carouselUrl1, carouselUrl2, carouselUrl3, carouselValue3, carouselKey3, actionExtra, altTitle, altMessage, crossButton, carousel,   imageValue1, imageValue2, imageValue3, imageValue4, imageKey1, imageKey2, imageKey3, imageKey4, imageTitle1, imageTitle2, imageTitle3, imageTitle4, type, notificationId, notificationSource, sessionId;
    /**
     * Replaced on every buildPendingIntent call, so it holds the Intent behind the most recently
     * built PendingIntent.
     */
    public Intent clickIntent;
    /**
     * The source of every parsed value. When it is null, parseExtras logs and returns false
     * without setting any field.
     */
    public Bundle  extras;
    /**
     * Stays 0 when the "time" extra is missing, is 0, or cannot be parsed as a long.
     */
    public long time;
    /**
     * Created in both constructors. The Intent constructor uses it to pull the Bundle out of the
     * Intent.
     */
    public NvUtils pushStore;
    public final String logTag = "NV-PPD";
    /**
     * Set by buildPendingIntent. If clickText matches no case, callToAction keeps the value from
     * the previous call, or null on the first call.
     */
    public String callToAction, clickTypeKey;
    /**
     * Filled by parseExtras with the app's own icon for every payload type. It stays null if
     * loading fails.
     */
    public Bitmap largeIcon;

    /**
     * Parsed from the "sticky_push" string inside the type "11" carousel object. It keeps its
     * earlier value, null on a fresh instance, when that read fails.
     */
    public JSONArray stickyArray;

    /**
     * Only stores the context and extracts the extras. No field is parsed until parseExtras runs.
     */
    public NotificationPayload(Context context, Intent intent) {
        this.context = context;
        this.pushStore = new NvUtils(this.context);
        extras = pushStore.getExtras(intent);
    }

    /**
     * Takes the Bundle as given, for example one rebuilt after a rating tap. The Bundle is stored,
     * not copied.
     */
    public NotificationPayload(Context context, Bundle extras) {
        this.context = context;
        this.extras = extras;
        this.pushStore = new NvUtils(this.context);
    }

    /**
     * Returns the "nid" extra.
     */
    public String getNotificationId() {
        return notificationId;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }
    public String getRatingApi() {
        return ratingApi;
    }
    public String getAskReviewResult() {
        return askReviewResult;
    }

    public String ratingPayload;
    /**
     * Holds the whole raw "crousel" string, and only when the type is "8". It is null otherwise.
     */
    public String getRatingPayload() {
        return ratingPayload;
    }

    /**
     * Set only in the type "8" branch. There it is "" when the extra is absent, because of the
     * default in getString.
     */
    public String ratingSelectColor;
    public String getRatingSelectColor() {
        return ratingSelectColor;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSound() {
        return sound;
    }
    public String getStatsUrl(){
        return statsUrl;
    }

    public String getCrossButton() {
        return crossButton;
    }

    public String getImageKey1() {
        return imageKey1;
    }

    public String getImageKey2() {
        return imageKey2;
    }

    public String getImageKey3() {
        return imageKey3;
    }

    public String getImageKey4() {
        return imageKey4;
    }

    public String getImageValue1() {
        return imageValue1;
    }

    public String getImageValue2() {
        return imageValue2;
    }

    public String getImageValue3() {
        return imageValue3;
    }

    public String getImageValue4() {
        return imageValue4;
    }

    public String getImageTitle1() {
        return imageTitle1;
    }

    public String getImageTitle2() {
        return imageTitle2;
    }

    public String getImageTitle3() {
        return imageTitle3;
    }

    public String getImageTitle4() {
        return imageTitle4;
    }

    /**
     * Returns the list without a type argument. It holds strings: "d" URLs and "noImage"
     * placeholders.
     */
    public ArrayList getImageUrls() {
        return imageUrls;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Autoboxes the primitive field, so this never returns null.
     */
    public Long getTime() {
        return time;
    }

    public String getActionExtra() {
        return actionExtra;
    }

    public String getTimerEnd() {
        return timerEnd;
    }

    public String getActionParams() {
        return actionParams;
    }

    public String getAltMessage() {
        return altMessage;
    }

    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    public String getTimerThreshold() {
        return timerThreshold;
    }

    public String getButtonOneTarget() {
        return buttonOneTarget;
    }

    public String getAltTitle() {
        return altTitle;
    }

    public String getButtonTwoTarget() {
        return buttonTwoTarget;
    }

    public String getTitle() {
        return title;
    }

    public String getButtonOneUrl() {
        return buttonOneUrl;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public String getButtonTwoUrl() {
        return buttonTwoUrl;
    }

    /**
     * Returns false only when extras is null or when an exception escapes the inner try blocks,
     * for example from the type "13" loop or the channelId read. A field that fails on its own is
     * logged and left unchanged, and the method still returns true. "type" is read first and
     * "crousel" is read before the type branches, because every branch below depends on both.
     */
    public boolean parseExtras() {

        try {
            if (extras != null) {

                try {
                    // Bundle.getString returns null when the value is not a String, so a
                    // non-string "type" becomes "" here rather than being converted.
                    if (extras.containsKey("type") && null != extras.getString("type")) {
                        type = extras.getString("type");
                    } else {
                        type = "";
                    }
                } catch (Exception e) {
                    // If this read fails, type stays null. Every later type check tests getType()
                    // for null before comparing it.
                    VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error1 = " + e, 0);
                }

            } else {

                // Logged without the context because nothing has been parsed yet. The method exits
                // here before any field is set.
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR,logTag,"No data found in Push Intent!!", 0);
                return false;
            }



            try {
                // Every plain string field below follows the same pattern. It takes the value when
                // the key exists and holds a non-null String, otherwise "". Each read has its own
                // try, so one failure never stops the others.
                if (extras.containsKey("nid") && extras.getString("nid") != null) {
                    notificationId = extras.getString("nid");
                } else {
                    notificationId = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error2 = " + e, 0);
            }
            try {
                if (extras.containsKey("tag") && extras.getString("tag") != null) {
                    tag = extras.getString("tag");
                } else {
                    tag = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error3 = " + e, 0);
            }
            try {
                if (extras.containsKey("sid") && extras.getString("sid") != null) {
                    sessionId = extras.getString("sid");
                } else {
                    sessionId = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error4 = " + e, 0);
            }
            try {
                // The extras key is "nv_source". The value is kept only in the public
                // notificationSource field.
                if (extras.containsKey("nv_source") && extras.getString("nv_source") != null) {
                    notificationSource = extras.getString("nv_source");
                } else {
                    notificationSource = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error5 = " + e, 0);
            }

            try {
                if (extras.containsKey("title") && extras.getString("title") != null) {
                    title = extras.getString("title");
                } else {
                    title = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error6 = " + e, 0);
            }

            try {
                if (extras.containsKey("message") && extras.getString("message") != null) {
                    message = extras.getString("message");
                } else {
                    message = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error7 = " + e, 0);
            }

            try {
                if (extras.containsKey("summary") && extras.getString("summary") != null) {
                    summary = extras.getString("summary");
                } else {
                    summary = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error8 = " + e, 0);
            }

            try {
                if (extras.containsKey("icon") && extras.getString("icon") != null) {
                    icon = extras.getString("icon");
                } else {
                    icon = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error9 = " + e, 0);
            }

            try {
                // The extras key is "bigUrl", not the field name.
                if (extras.containsKey("bigUrl") && extras.getString("bigUrl") != null) {
                    bigImageUrl = extras.getString("bigUrl");
                } else {
                    bigImageUrl = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error10 = " + e, 0);
            }


            try {
                // target and url are the values buildPendingIntent uses for a "default" click.
                if (extras.containsKey("target") && extras.getString("target") != null) {
                    target = extras.getString("target");
                } else {
                    target = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error12 = " + e, 0);
            }

            try {
                if (extras.containsKey("url") && extras.getString("url") != null) {
                    url = extras.getString("url");
                } else {
                    url = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error13 = " + e, 0);
            }

            try {
                // The three "One" keys feed the "button1" case in buildPendingIntent. The three
                // "Two" keys below feed "button2".
                if (extras.containsKey("btnTitleOne") && extras.getString("btnTitleOne") != null) {
                        buttonOneTitle = extras.getString("btnTitleOne");
                } else {
                    buttonOneTitle = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error14 = " + e, 0);
            }

            try {
                if (extras.containsKey("btnTargetOne") && extras.getString("btnTargetOne") != null) {
                        buttonOneTarget = extras.getString("btnTargetOne");
                } else {
                    buttonOneTarget = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error15 = " + e, 0);
            }

            try {
                if (extras.containsKey("btnUrlOne") && extras.getString("btnUrlOne") != null) {
                   buttonOneUrl = extras.getString("btnUrlOne");
                } else {
                    buttonOneUrl = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error16 = " + e, 0);
            }

            try {
                if (extras.containsKey("btnTitleTwo") && extras.getString("btnTitleTwo") != null) {
                    buttonTwoTitle = extras.getString("btnTitleTwo");
                } else {
                    buttonTwoTitle = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error17 = " + e, 0);
            }

            try {
                if (extras.containsKey("btnTargetTwo") && extras.getString("btnTargetTwo") != null) {
                    buttonTwoTarget = extras.getString("btnTargetTwo");
                } else {
                    buttonTwoTarget = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error18 = " + e, 0);
            }

            try {
                if (extras.containsKey("btnUrlTwo") && extras.getString("btnUrlTwo") != null) {
                    buttonTwoUrl = extras.getString("btnUrlTwo");
                } else {
                    buttonTwoUrl = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error19 = " + e, 0);
            }

            try {
                if (extras.containsKey("journeyInfo") && extras.getString("journeyInfo") != null) {
                    journeyInfo = extras.getString("journeyInfo");
                } else {
                    journeyInfo = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error20 = " + e, 0);
            }

                try {

                if (extras.containsKey("sound") && extras.getString("sound") != null) {
                    sound = extras.getString("sound");
                } else {
                    sound = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error21 = " + e, 0);
            }

            try {
                // The same "channel" extra is read again later into channelId, so both fields end
                // up holding the same value.
                if (extras.containsKey("channel") && extras.getString("channel") != null) {
                    channelName = extras.getString("channel");
                } else {
                    channelName = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error22 = " + e, 0);
            }

            try {
                // The delay in seconds may arrive as text (FCM data) or as a number; 0 stands for
                // no time. The stored time is either the sent value or 0.
                if (extras.containsKey("time") && Long.parseLong(String.valueOf(extras.get("time"))) != 0) {
                    // String.valueOf accepts both forms. A Long 30 and the text "30" both give 30
                    // here.
                    time = Long.parseLong(String.valueOf(extras.get("time")));
                } else {
                    // Reached when the key is absent or its value parses to 0. Text such as "abc"
                    // throws NumberFormatException in the condition instead, and the catch logs
                    // it.
                    time = 0L;
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error23 = " + e, 0);
            }

            try {
                if (extras.containsKey("actionParams") && extras.getString("actionParams") != null) {
                    actionParams = extras.getString("actionParams");
                } else {
                    actionParams = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error24 = " + e, 0);
            }

            try {
                if (extras.containsKey("actionExtra") && extras.getString("actionExtra") != null) {
                    actionExtra = extras.getString("actionExtra");
                } else {
                    actionExtra = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error25 = " + e, 0);
            }

            try {
                // The extras key is spelled "crousel". Its string is the JSON source for the type
                // "8", "11", "3", "6" and "13" handling below.
                if (extras.containsKey("crousel") && extras.getString("crousel") != null) {
                    carousel = extras.getString("crousel");
                } else {
                    carousel = "";
                }
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error11 = " + e, 0);
            }


            // Type "8" reads rating fields.
            if (getType() != null && getType().equals("8"))
            {
                ratingPayload = getCarousel();
                if (extras.containsKey("ratingApi") && extras.getString("ratingApi")!= null) {
                    ratingApi = extras.getString("ratingApi");

                } else {
                    ratingApi = "";
                }
                // The askReview check runs only when ratingApi is non-empty. If that URL's
                // "askReview" parameter equals "0", ratingApi is replaced by the "npsRatingApi"
                // extra, or by "" when that extra is missing. Any other askReview value keeps the
                // first URL.
                if (getRatingApi() != null && !getRatingApi().isEmpty()){

                    // A local NvUtils that shadows the field of the same name. It is used only for
                    // the URL parameter lookup.
                    NvUtils pushStore = new NvUtils(context);

                    askReviewResult = pushStore.getUrlParameter(getRatingApi(),"askReview");
                    if (askReviewResult != null && askReviewResult.equals("0")){
                        if (extras.containsKey("npsRatingApi") && extras.getString("npsRatingApi")!= null) {
                            ratingApi = extras.getString("npsRatingApi");

                        } else {
                            ratingApi = "";
                        }
                    }

                }
                // A bundle rebuilt by UpdateRatingPN after a star tap carries the first parse's
                // askReview and the star colour.
                if (extras.containsKey("askReview")) askReviewResult = extras.getString("askReview");
                ratingSelectColor = extras.getString("ratingSelectColor", "");

            }

            // Type "11" expects "crousel" to be a JSON object with a "sticky_push" string that
            // holds an array, plus a "crossButton" value. At most four image slots are filled,
            // each from "t", "v", "k" and "d".
            if (getType() != null && !(getType().equals("")) && carousel != null && !carousel.equals("") && getType().equals("11")) {

                JSONObject rootObject;
                try {



                    rootObject = new JSONObject(carousel);


                    try {
                        // getString coerces the value to text, and it is parsed again as an array.
                        // If either step fails, stickyArray keeps its previous value. On a fresh
                        // instance that is null, so the length check below throws and the catch
                        // logs Error27.
                        String stickyPush = rootObject.getString("sticky_push");
                        stickyArray = new JSONArray(stickyPush);


                    } catch (Exception e) {
                        VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error11 = " + e, 0);
                    }



                    try {
                        // With an empty array, slot 1 gets single-space placeholders and the list
                        // starts with "noImage". The later branches add three more placeholders,
                        // giving four entries.
                        if (stickyArray.length() < 1) {
                            imageTitle1 = " ";
                            imageValue1 = " ";
                            imageKey1 = " ";
                            imageUrls = new ArrayList<>();
                            imageUrls.add("noImage");

                        }

                        else {

                            try {
                                imageTitle1 = stickyArray.getJSONObject(0).getString("t");
                            } catch (Exception e) {
                                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error12 = " + e, 0);
                            }

                            try {
                                imageValue1 = stickyArray.getJSONObject(0).getString("v");
                            } catch (Exception e) {
                                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error13 = " + e, 0);
                            }


                            try {
                                imageKey1 = stickyArray.getJSONObject(0).getString("k");
                            } catch (Exception e) {
                                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error14 = " + e, 0);
                            }

                            // The list is created here, or at the empty-array branch above. Each
                            // later slot only appends to it, so the slot order decides the list
                            // order.
                            imageUrls=new ArrayList<>();

                            try {
                                String imageUrl1 = stickyArray.getJSONObject(0).getString("d");
                                imageUrls.add(imageUrl1);
                            } catch (Exception e) {
                                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error55 = " + e, 0);
                            }


                        }

                    // Slot 2 comes from index 1 only when the array has at least two elements.
                    // Otherwise it gets placeholders. With two elements, slots 1 and 2 are filled
                    // from data and slots 3 and 4 get placeholders.
                    if (stickyArray.length( ) >= 2) {
                        try {
                            imageTitle2 = stickyArray.getJSONObject(1).getString("t");
                        } catch (Exception e) {
                            VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error16 = " + e, 0);
                        }

                        try {
                            imageValue2 = stickyArray.getJSONObject(1).getString("v");
                        } catch (Exception e) {
                            VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error17 = " + e, 0);
                        }

                        try {
                            imageKey2 = stickyArray.getJSONObject(1).getString("k");
                        } catch (Exception e) {
                            VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error18 = " + e, 0);
                        }

                        try {
                            String imageUrl2 = stickyArray.getJSONObject(1).getString("d");
                            imageUrls.add(imageUrl2);
                        } catch (Exception e) {
                            VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error56 = " + e, 0);
                        }


                    }

                    else {
                        imageTitle2 = " ";
                        imageValue2 = " ";
                        imageKey2 = " ";
                        imageUrls.add("noImage");

                    }
                    // Slot 3 comes from index 2 when the array has at least three elements.
                    // Otherwise it gets placeholders.
                    if (stickyArray.length() >= 3) {
                        try {
                            imageTitle3 = stickyArray.getJSONObject(2).getString("t");
                        } catch (Exception e) {
                            VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error20 = " + e, 0);
                        }

                        try {
                            imageValue3 = stickyArray.getJSONObject(2).getString("v");
                        } catch (Exception e) {
                            VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error21 = " + e, 0);
                        }


                        try {
                            imageKey3 = stickyArray.getJSONObject(2).getString("k");
                        } catch (Exception e) {
                            VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error22 = " + e, 0);
                        }

                        try {
                            String imageUrl3 = stickyArray.getJSONObject(2).getString("d");
                            imageUrls.add(imageUrl3);
                        } catch (Exception e) {
                            VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error57 = " + e, 0);
                        }

                    }

                    else {
                        imageTitle3 = " ";
                        imageValue3 = " ";
                        imageKey3 = " ";
                        imageUrls.add("noImage");
                    }

                    // The fourth slot is filled only when the length is exactly 4. A five-element
                    // array fills slots 1 to 3 from data and puts placeholders in slot 4.
                    if (stickyArray.length() == 4) {
                        try {
                            imageTitle4 = stickyArray.getJSONObject(3).getString("t");
                        } catch (Exception e) {
                            VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error24 = " + e, 0);
                        }

                        try {
                            imageValue4 = stickyArray.getJSONObject(3).getString("v");
                        } catch (Exception e) {
                            VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error25 = " + e, 0);
                        }


                        try {
                            imageKey4 = stickyArray.getJSONObject(3).getString("k");
                        } catch (Exception e) {
                            VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error26 = " + e, 0);
                        }

                        try {

                            String imageUrl4 = stickyArray.getJSONObject(3).getString("d");

                            imageUrls.add(imageUrl4);

                        } catch (Exception e) {
                            VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error59 = " + e, 0);
                        }

                    }

                    else {
                        imageTitle4 = " ";
                        imageValue4 = " ";
                        imageKey4 = " ";
                        imageUrls.add("noImage");
                    }

                } catch (Exception e) {
                    VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error27 = " + e, 0);
                }

                try {
                    // Has its own try, so crossButton is still read when the slot block above
                    // failed.
                    crossButton = rootObject.getString("crossButton");
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error28 = " + e, 0);
                }
            }

            catch (Exception e) {
                // Reached when "crousel" is not a valid JSON object. No slot field or crossButton
                // is set for this push.
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error40.1 = " + e, 0);

            }
            }

                try {

                    // The type "3" and "6" carousel is read regardless of what the type "11" block
                    // did. Its JSONArray parse fails on its own if the string is not an array.
                    if (getType() != null && !(getType().equals(""))) {
                        if (getType().equals("3") || getType().equals("6")) {
                            if (carousel != null && !carousel.equals("")) {
                                JSONArray rootArray;
                                try {


                                    // Types 3 and 6 use a top-level JSON array with one object per
                                    // image. Every read below is guarded on its own. With fewer
                                    // than three elements, the reads of the missing indexes throw,
                                    // are logged, and leave those fields unchanged.
                                    rootArray = new JSONArray(carousel);

                                    // An empty array only logs Error38. The carousel fields stay
                                    // null, so a later image click for types "3" and "6" puts null
                                    // target and URL extras.
                                    if (rootArray.length() > 0) {

                                        try {
                                            carouselUrl1 = rootArray.getJSONObject(0).getString("d");
                                        } catch (Exception e) {
                                            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error29 = " + e, 0);
                                        }

                                        try {
                                            carouselValue1 = rootArray.getJSONObject(0).getString("v");
                                        } catch (Exception e) {
                                            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error30 = " + e, 0);
                                        }


                                        try {
                                            carouselKey1 = rootArray.getJSONObject(0).getString("k");
                                        } catch (Exception e) {
                                            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error31 = " + e, 0);
                                        }

                                        try {
                                            carouselUrl2 = rootArray.getJSONObject(1).getString("d");
                                        } catch (Exception e) {
                                            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error32 = " + e, 0);
                                        }

                                        try {
                                            carouselValue2 = rootArray.getJSONObject(1).getString("v");
                                        } catch (Exception e) {
                                            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error33 = " + e, 0);
                                        }

                                        try {
                                            carouselKey2 = rootArray.getJSONObject(1).getString("k");
                                        } catch (Exception e) {
                                            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error34 = " + e, 0);
                                        }

                                        try {
                                            carouselUrl3 = rootArray.getJSONObject(2).getString("d");
                                        } catch (Exception e) {
                                            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error35 = " + e, 0);
                                        }
                                        try {
                                            carouselValue3 = rootArray.getJSONObject(2).getString("v");
                                        } catch (Exception e) {
                                            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error36 = " + e, 0);
                                        }

                                        try {
                                            carouselKey3 = rootArray.getJSONObject(2).getString("k");
                                        } catch (Exception e) {
                                            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error37 = " + e, 0);
                                        }

                                    } else {
                                        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error38 No Crousal Value ", 0);
                                    }

                                } catch (Exception e) {
                                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error39 = " + e, 0);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error40.1 = " + e, 0);

                }

                try {
                    // Loads the icon of the app's own package through AppIconLoader, whatever the
                    // payload type.
                    largeIcon = new AppIconLoader(context).loadAppIcon(context.getPackageManager(), context.getPackageName());
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error40 = " + e, 0);
                }

                try {
                    // Besides a missing or non-string value, the literal text "null" also counts
                    // as absent and gives "".
                    if (extras.containsKey("stats_url") && extras.getString("stats_url") != null && !Objects.equals(extras.getString("stats_url"), "null")) {
                        statsUrl = extras.getString("stats_url");
                    } else {
                        statsUrl = "";
                    }
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error1 = " + e, 0);
                }

                // A malformed type-13 payload is not caught here and makes the whole parse fail
                if (getType() != null && !(getType().isEmpty())) {
                    // Each element is an object with a "k" name and a "v" value. Recognised names
                    // set the matching field, and unknown names are ignored. If a name repeats,
                    // the last element wins. For example, [{"k":"nv_timer_end","v":"60"}] sets
                    // timerEnd to "60" and leaves the other fields null.
                    if (getType().equals("13")) {
                        String stickyPush = getCarousel();
                        JSONArray rootArray;
                        rootArray = new JSONArray(stickyPush);

                        if (rootArray.length() > 0) {

                            for (int i = 0; i < rootArray.length(); i++) {
                                //Get top level object
                                JSONObject rootObject = rootArray.getJSONObject(i);
                                // getString throws for an element without "k". That exception ends
                                // the loop and the whole parse returns false.
                                String key=rootObject.getString("k");

                                // Skips elements with an empty name.
                                if(!key.isEmpty()){

                                    if(key.equals("nv_bg")){

                                        backgroundColor = rootObject.getString("v");
                                    }
                                    if(key.equals("nv_title_clr")){
                                        titleColor = rootObject.getString("v");
                                    }

                                    if(key.equals("nv_msg_clr")){
                                        messageColor = rootObject.getString("v");
                                    }

                                    if(key.equals("nv_timer_threshold")){
                                        timerThreshold = rootObject.getString("v");
                                    }
                                    if(key.equals("nv_timer_end")){
                                        timerEnd = rootObject.getString("v");
                                    }
                                    if(key.equals("nv_title_alt")){
                                        altTitle = rootObject.getString("v");
                                    }
                                    if(key.equals("nv_msg_alt")){
                                        altMessage = rootObject.getString("v");
                                    }


                                }

                            }

                        }

                    }

                }

                // Has no own try, so an exception here would reach the outer catch and make
                // parseExtras return false.
                if (extras.containsKey("channel") && extras.getString("channel") != null) {
                    channelId = extras.getString("channel");
                } else {
                    channelId = "";
                }

                try {
                    // As with stats_url, the literal text "null" is treated as absent.
                    if (extras.containsKey("_nv_pu_clid") && extras.getString("_nv_pu_clid") != null && !Objects.equals(extras.getString("_nv_pu_clid"), "null")) {
                        clickId = extras.getString("_nv_pu_clid");
                    } else {
                        clickId = "";
                    }
                } catch (Exception e) {
                    VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error = " + e, 0);
                }

            // True means extras existed and the parse reached its end. Some single fields may
            // still have failed and kept their earlier values.
            return true;

        } catch (Exception e) {
            // Fields set before the failure keep their values, so the instance can be partly
            // filled.
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,logTag,"Error2 = " + e, 0);
            return false;
        }
    }

    public String getButtonOneTitle() {
        return buttonOneTitle;
    }

    public String getButtonTwoTitle() {
        return buttonTwoTitle;
    }

    public String getCarouselKey1() {
        return carouselKey1;
    }

    public String getCarouselKey2() {
        return carouselKey2;
    }

    public String getCarouselKey3() {
        return carouselKey3;
    }

    public String getCarouselValue1() {
        return carouselValue1;
    }

    public String getCarouselValue2() {
        return carouselValue2;
    }

    public String getCarouselValue3() {
        return carouselValue3;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getCarousel() {
        return carousel;
    }

    public String getTarget() {
        return target;
    }

    public String getUrl() {
        return url;
    }

    public String getJourneyInfo() {
        return journeyInfo;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageColor() {
        return messageColor;
    }

    public static int requestCount;

    /**
     * Returns a PendingIntent that opens NVClickHandler, or null when an exception escapes. When
     * isClickPushAction is true, clickText "default", "button1" or "button2" picks the body or
     * button target and URL, and the extra key is "clickType". Otherwise "image1" to "image4"
     * picks a carousel or sticky slot by type, and the key is "actionType". It reads fields filled
     * by parseExtras, so it must run after that.
     */
    public PendingIntent buildPendingIntent(String clickText, boolean isClickPushAction) {

        // These locals start as "" and stay so when clickText matches no case. This url shadows
        // the url field, which getUrl still reads.
        String targetVal = "", url = "";

        try {

            if (isClickPushAction) {
                clickTypeKey = "clickType";
                // Switching on a null clickText throws NullPointerException. The outer catch turns
                // that into a null return.
                switch (clickText) {
                    case "default":
                        targetVal = getTarget();
                        url = getUrl();
                        // callToAction is the zero-based index of what was tapped: "0" for the
                        // body, "1" and "2" for the buttons.
                        callToAction = "0";
                        break;
                    case "button1":
                        targetVal = getButtonOneTarget();
                        url = getButtonOneUrl();
                        callToAction = "1";
                        break;

                    case "button2":
                        targetVal = getButtonTwoTarget();
                        url = getButtonTwoUrl();
                        callToAction = "2";
                        break;

                }

            } else {
                clickTypeKey = "actionType";
                // For types "3" and "6", the carousel "k" value becomes the target and the "v"
                // value becomes the URL. Only "image1" to "image3" match.
                if (getType() != null && (getType().equals("3") || getType().equals("6"))) {

                    switch (clickText) {
                        case "image1":
                            targetVal = getCarouselKey1();
                            url = getCarouselValue1();
                            callToAction = "0";
                            break;

                        case "image2":
                            targetVal = getCarouselKey2();
                            url = getCarouselValue2();
                            callToAction = "1";
                            break;


                        case "image3":
                            targetVal = getCarouselKey3();
                            url = getCarouselValue3();
                            callToAction = "2";
                            break;

                    }
                } else if (getType() != null && getType().equals("11")) {

                    // Type "11" supports four slots, and "image4" gives callToAction "3". For any
                    // other type, the target and URL stay "".
                    switch (clickText) {
                        case "image1":
                            targetVal = getImageKey1();
                            url = getImageValue1();
                            callToAction = "0";
                            break;

                        case "image2":
                            targetVal = getImageKey2();
                            url = getImageValue2();
                            callToAction = "1";
                            break;


                        case "image3":
                            targetVal = getImageKey3();
                            url = getImageValue3();
                            callToAction = "2";
                            break;

                        case "image4":
                            targetVal = getImageKey4();
                            url = getImageValue4();
                            callToAction = "3";
                            break;

                    }
                }
            }

            try {
                // A new Intent on every call replaces the field, so extras from an earlier call do
                // not carry over.
                clickIntent = new Intent(context, NVClickHandler.class);
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error55 = " + e, 0);
            }

            try {

                // The chosen URL is put under both "activityToLaunch" and "url".
                clickIntent.putExtra("activityToLaunch", url);
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error41 = " + e, 0);
            }
            try {
                clickIntent.putExtra("actionParamsArray", getActionParams());
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error42 = " + e, 0);
            }

            try {
                clickIntent.putExtra("type", getType());
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error43 = " + e, 0);
            }

            try {
                clickIntent.putExtra("callToAction", callToAction);
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error44 = " + e, 0);
            }

            try {
                clickIntent.putExtra("actionExtra", getActionExtra());
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error45 = " + e, 0);
            }

            try {
                clickIntent.putExtra("nid", getNotificationId());
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error46 = " + e, 0);
            }

            try {
                clickIntent.putExtra("sid", getSessionId());
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error47 = " + e, 0);
            }

            try {
                clickIntent.putExtra("tag", getTag());
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error48 = " + e, 0);
            }
            try {
                clickIntent.putExtra("journeyInfo", getJourneyInfo());
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error49 = " + e, 0);
            }
            try {
                clickIntent.putExtra("target", targetVal);
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error50 = " + e, 0);
            }
            try {
                clickIntent.putExtra("url", url);
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error51 = " + e, 0);
            }

            try {
                // The extra's name depends on the mode and its value equals callToAction. For
                // example, button2 puts "clickType" = "2", and image1 on a type "11" push puts
                // "actionType" = "0".
                clickIntent.putExtra(clickTypeKey, callToAction);
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error52 = " + e, 0);
            }
            try {
                clickIntent.putExtra("url", url);
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error53 = " + e, 0);
            }

            try {
                clickIntent.putExtra("stats_url", getStatsUrl());
            } catch (Exception e) {
                VisitorLogger.logWithContext(context,VisitorLogger.LogLevel.ERROR,logTag,"Error2 = " + e, 0);
            }

            // These lines have no own try, so an exception here reaches the outer catch and the
            // method returns null.
            clickIntent.putExtra("sourceOfClick", "source-push");
            clickIntent.putExtra("_nv_pu_clid", clickId);
            // NEW_TASK allows the start from a non-activity context such as a notification.
            // CLEAR_TOP with SINGLE_TOP lets an existing instance of the handler on top of the
            // stack receive the intent instead of a new one being created.
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The request code changes with the clock so each PendingIntent stays distinct. The
            // system matches PendingIntents without looking at extras, so a fixed code would
            // return an earlier one with its old extras. The cast keeps only the low 32 bits of
            // the millisecond time; requestCount keeps intents built in the same millisecond (the
            // body, buttons and images of one push) apart. FLAG_IMMUTABLE is required
            // when targeting Android 12 or later.
            return PendingIntent.getActivity(context, (int) System.currentTimeMillis() + requestCount++, clickIntent, PendingIntent.FLAG_IMMUTABLE);

        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,logTag,"Error54 = " + e, 0);
            // Null tells the caller that no click action could be built for this tap.
            return null;
        }

    }

    /**
     * Set only by the "nv_bg" key of a type "13" payload. It is null for every other type.
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getIcon() {
        return icon;
    }


}
