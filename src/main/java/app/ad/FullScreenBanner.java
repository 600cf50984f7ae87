/*
 * Shows one in-app notification as a full-screen dialog, either as a downloaded image or as web
 * content, with a tinted close button that can appear after a delay. The constructor copies the
 * manager, notification and content type out of the shared holder state and calls loadContent.
 * That path goes through ImageDownloadTask to showImageBanner, or to showWebBanner; both build a
 * RelativeLayout and end in showDialog. Clicks on the image, the action buttons or the close
 * button report through jsBridge and close the dialog through scheduleDismiss. showDialog gives
 * jsBridge the dialog it creates.
 */
package app.ad;

import app.events.Analytics;
import app.device.NvUtils;
import app.device.DeviceInfo;
import app.log.VisitorLogger;
import app.network.HttpFetcher;
import app.network.VisitorCookieStore;
import app.notify.api.PushManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Each instance handles one notification and keeps its views and dialog in public fields, which
 * later callbacks read instead of taking them as arguments.
 */
public class FullScreenBanner {

    public final String logTag = "NV-FSB";

    public InAppManager manager;
    public AdData notification;
    /**
     * Built in the constructor around the same notification and manager, and shared by the image
     * view, the web view's script interface and every click handler.
     */
    public JsBridge jsBridge;
    public Context context;
    public WebView webView;
    /**
     * Null until showDialog runs, so scheduleDismiss and applyAnimation depend on showDialog
     * having created it first.
     */
    public AlertDialog dialog;
    public RelativeLayout rootLayout;
    public ImageView bannerImage;
    public BannerHolder holder;
    public String imageUrl;
    /**
     * loadContent treats 1 as an image banner and 0 as web content; any other value builds
     * nothing.
     */
    public int contentType;
    public ImageView closeButton;
    public SurveyLayoutBuilder surveyBuilder;
    /**
     * Sent as a JSON query parameter only when non-null and non-empty, and only for the remotely
     * loaded survey templates.
     */
    public JSONObject tokens;
    public String bannerColor;

    /**
     * Every failure, including a holder whose reference holds null, is caught and logged, so the
     * constructor never throws and may leave the banner unshown.
     */
    public FullScreenBanner(Context context, BannerHolder holder, JSONObject tokens) {
        this.context = context;

        try {

            this.holder       = holder;
            // The three reads below take the values from the shared holder state as it stands now;
            // showWebBanner later writes back into that same state.
            this.manager      = holder.stateRef.get().manager;
            this.notification = holder.stateRef.get().notification;
            this.contentType  = holder.stateRef.get().contentType;
            this.tokens       = tokens;
            this.jsBridge     = new JsBridge(context, notification, manager);

            // Runs last because it needs manager, notification and jsBridge to be set.
            loadContent();

        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }

    /**
     * Closes the dialog 400 ms later on a one-shot Timer; the task cancels its own timer so the
     * timer's thread ends after the single run.
     */
    public final void scheduleDismiss() {
        try {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();

                    VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "closing banner/surveys", 0);

                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                    }
                }
            }, 400);
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error20 = " + e, 0);
        }
    }

    /**
     * Click handler for the image banner: runs action 1 through jsBridge, marks it complete,
     * records an "actionBtn" click, then closes the dialog.
     */
    public final void onActionClick(View v) {
        try {

            jsBridge.performAction(notification, 1);
            jsBridge.onActionComplete();
            jsBridge.trackClick("actionBtn");
            if (notification.actionExtra.has("dismiss")) {
                String dismiss = notification.actionExtra.getString("dismiss");
                if (dismiss != null) {
                    if (dismiss.equals("1")) {

                    }
                }
            }

            // Reached whatever the "dismiss" entry holds, so every click on the image closes the
            // banner; a failure in any jsBridge call above skips it.
            scheduleDismiss();

        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
        }
    }

    /**
     * Picks a system slide animation from the notification's animation code and starts it on the
     * dialog's first decor child; unknown codes leave rid at 0, and then no animation runs.
     */
    public void applyAnimation(String code) {
        try {
            int rid = 0;
            switch (code) {
                case "3": rid = android.R.anim.slide_in_left; break;
                case "4": rid = android.R.anim.slide_in_left; break;
                case "5": rid = android.R.anim.slide_out_right; break;
                case "6": rid = android.R.anim.slide_in_left; break;
            }
            // Callers must have created dialog first, since the decor view comes from its window.
            if (rid != 0) {
                Animation animation = AnimationUtils.loadAnimation(context, rid);
                ((ViewGroup) dialog.getWindow().getDecorView()).getChildAt(0).startAnimation(animation);
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error18 = " + e, 0);
        }
    }

    /**
     * Wires the close click to record "crossBtn" and dismiss, then schedules the button, which
     * starts hidden, to become visible.
     */
    public void setCloseButtonListener(ImageView closeButton) {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    jsBridge.trackClick("crossBtn");
                    scheduleDismiss();
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error16 = " + e, 0);
                }
            }
        });

        // Reads the closeButton field rather than the parameter; both callers pass the button they
        // just stored in that field.
        try {
            scheduleCloseButton();
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error17 = " + e, 0);
        }
    }

    /**
     * closeBtn "0" leaves the button hidden for good; otherwise the value counts seconds until it
     * shows. A value that does not parse throws, which is logged, and the button then stays
     * hidden.
     */
    public void scheduleCloseButton() {

        try {
            int seconds;
            if (notification.closeBtn.equals("0")) {
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, logTag, "InApp's close button is off from SdkVendor panel for NID: " + notification.notificationId + ".", 0);
            } else {

                seconds = Integer.parseInt(notification.closeBtn);
                // Values of 5000 and up show the button at once; for example "3" gives a 3000 ms
                // delay, and "6000" gives none.
                if (seconds >= 5000) {
                    seconds = 0;
                }

                // A Handler made with no arguments binds to the calling thread's looper, so this
                // must run on a thread with a looper, as the main thread has.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        closeButton.setVisibility(View.VISIBLE);
                    }
                }, seconds * 1000);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error19 = " + e, 0);
        }
    }

    /**
     * Builds the close icon in the top-right corner, tinted with the notification's font colour
     * and hidden until scheduleCloseButton shows it.
     */
    public ImageView createCloseButton() {
        int size;

        VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "close button is adding .. ", 0);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        size = displayMetrics.widthPixels;
        // The icon is one thirtieth of the screen width, with a floor: 1080 px gives 36, which
        // becomes 39; 1440 px gives 48. A result of exactly 38 stays 38.
        size = size / 30;
        if (size < 38) {
            size = 39;
        }

        closeButton = new ImageView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
        params.setMargins(1, 15, 15, 1);
        closeButton.setLayoutParams(params);

        // Looks up the drawable by name at run time; if the app has no such resource the id is 0
        // and no image is set.
        int id = context.getResources().getIdentifier("cross_nv_new", "drawable", context.getPackageName());
        closeButton.setImageResource(id);

        bannerColor = notification.fontColor;
        // Also stores the font colour in bannerColor; showWebBanner overwrites it later with the
        // background colour.
        int colorFinal = jsBridge.parseColor(bannerColor, null, false, false);
        closeButton.setColorFilter(colorFinal);

        // Starts GONE so it takes no space until the delayed show.
        closeButton.setVisibility(View.GONE);

        return closeButton;
    }

    /**
     * Wraps the built layout in a themed AlertDialog, shows it and records an impression event. A
     * failure here is logged and the banner is not shown.
     */
    public void showDialog(RelativeLayout view) {
        try {
            jsBridge.setShowing(true);

            // The cast needs the context passed to the constructor to be an Activity; any other
            // Context throws and is logged below.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(((Activity) this.context), android.R.style.Theme_DeviceDefault_NoActionBar);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setView(view);

            dialog = dialogBuilder.create();
            // jsBridge gets the dialog before it is shown so script calls and actions can close
            // it.
            jsBridge.dialog = dialog;
            // Runs before show(), once the dialog exists.
            applyAnimation(notification.animation);
            dialog.show();
            // Registers the shown window's decor view with jsBridge after show(), once the window
            // is attached.
            jsBridge.addShownView(dialog.getWindow().getDecorView());

            try {
                JSONObject eventBody = new JSONObject();
                eventBody.put("notification_id", notification.notificationId);

                Analytics logEvent = new Analytics();
                logEvent.record("Banner Impression", "success", "InApp Banner Shown.", 15.14, eventBody, "banner");
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error14 = " + e, 0);
            }

            // Cleared after show() so the dialog window can take focus and raise the soft keyboard
            // for fields in the banner.
            Objects.requireNonNull(dialog.getWindow()).clearFlags(
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            );

        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error15 = " + e, 0);
        }
    }

    /**
     * Image banners load asynchronously and appear only once the download finishes; web banners
     * are built and shown right away on the calling thread.
     */
    public void loadContent() {
        try {
            // For image banners the notification's description field holds the image address.
            if (contentType == 1) {
                imageUrl = notification.description;
                new ImageDownloadTask(imageUrl).execute();
            } else if (contentType == 0) {
                showWebBanner();
            }
        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }
    }

    /**
     * Runs from onPostExecute on the main thread with a bitmap that is not null.
     */
    public final void showImageBanner(Bitmap bitmap) {
        try {

            rootLayout = new RelativeLayout(context);
            rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            android.widget.LinearLayout webViewContainer = new android.widget.LinearLayout(context);
            webViewContainer.setOrientation(android.widget.LinearLayout.VERTICAL);
            webViewContainer.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));

            bannerImage = new ImageView(context);
            android.widget.LinearLayout.LayoutParams imageParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
            bannerImage.setLayoutParams(imageParams);
            // FIT_XY stretches the bitmap to fill the whole screen, ignoring its aspect ratio.
            bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);
            bannerImage.setImageBitmap(bitmap);
            webViewContainer.addView(bannerImage);

            rootLayout.addView(webViewContainer);

            closeButton = createCloseButton();
            setCloseButtonListener(closeButton);
            rootLayout.addView(closeButton);

            // The whole image acts as the action button.
            bannerImage.setOnClickListener(this::onActionClick);

            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "going to show full screen image banner", 0);
            showDialog(rootLayout);

        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
        }
    }

    /**
     * Builds a full-screen WebView whose source depends on the template: "101" and "102" load a
     * remote survey page built from stored preferences and device data, while "3", "4" and "5"
     * render the notification's description as inline HTML. The close button and, for template
     * "4", native action buttons go on top.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public final void showWebBanner() {
        try {

            rootLayout = new RelativeLayout(context);
            rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            webView = new WebView(context);
            webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            try {
                // Sets the web view's background colour; a bad colour is logged and does not stop
                // the banner.
                jsBridge.parseColor(notification.bgColor, webView, false, false);
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error6 = " + e, 0);
            }

            // Templates other than those named here and below get an empty WebView with no content
            // loaded.
            if (notification.template.equals("102") || notification.template.equals("101")) {

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        try {
                            URL urlObject = new URL(url);
                            // Only these two hosts load inside the WebView; any other URL, and any
                            // that fails to parse, returns true below and is not loaded.
                            if ("www.sdkvendor.example".equals(urlObject.getHost()) || "mobile.sdkvendor.example".equals(urlObject.getHost())) {
                                return false;
                            }
                        } catch (MalformedURLException e) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error7 = " + e, 0);
                        }
                        return true;
                    }
                });

                // Captured as a local so the polling thread below can read the same preferences.
                SharedPreferences prefs = this.manager.pref;
                int brandId = prefs.getInt("bid", 0);

                webView.getSettings().setJavaScriptEnabled(true);
                webView.addJavascriptInterface(jsBridge.jsInterface, "NV");

                // Publishes which notification is on screen, and its manager, to the shared holder
                // state for other code that reads it.
                holder.stateRef.get().activeNotificationId = notification.notificationId;
                holder.stateRef.get().manager = this.manager;

                String cookieData = null;
                try {
                    VisitorCookieStore cookieManager = new VisitorCookieStore(context);
                    cookieData = cookieManager.buildCookieHeader();
                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error8 = " + e, 0);
                }

                try {
                    // values collected before a failure are kept
                    String mobileAppId = null;
                    String screenName  = null;
                    int appVersion     = 0;
                    double osVersion   = 0.0;
                    JSONObject deviceInfoJson;
                    try {
                        NvUtils utils = new NvUtils(context);

                        mobileAppId    = utils.packageName();
                        screenName     = DeviceInfo.screenName;
                        appVersion     = utils.getVersionCode();
                        osVersion      = utils.getAndroidVersion();
                        deviceInfoJson = utils.buildDeviceInfo();
                    } catch (Exception e) {
                        deviceInfoJson = null;
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error9 = " + e, 0);
                    }

                    // Raw offsets leave out daylight saving. With local time at UTC+5:30 the local
                    // raw offset is 19800000 ms, and UTC's is 0, so gmOffset is (0 - 19800000) /
                    // 60000 = -330 minutes.
                    int gmOffset = 0;
                    try {
                        TimeZone utc     = TimeZone.getTimeZone("UTC");
                        int localOffset  = TimeZone.getDefault().getRawOffset();
                        int utcOffset    = utc.getRawOffset();
                        gmOffset         = (utcOffset - localOffset) / (60 * 1000);
                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error10 = " + e, 0);
                    }

                    // Missing preferences default to empty strings, and those are still sent as
                    // empty query values.
                    String deviceId = this.manager.pref.getString("ANDROID_ID", "");
                    String userId   = this.manager.pref.getString("userID", "");

                    String language = Locale.getDefault().getDisplayLanguage();
                    String mode     = this.manager.pref.getString("mode", "");
                    String clickId  = this.manager.pref.getString("nv_anal_id", "");
                    boolean clickIdCheck = this.manager.pref.getBoolean("ClickIdCheck", false);

                    // wait off the main thread until the click id check has completed, then build the
                    // banner again with the click id
                    if (clickId.isEmpty() && !clickIdCheck) {
                        // The early return below drops the layout and web view made in this call
                        // and shows no dialog; the posted re-run builds everything again. The loop
                        // ends only when something writes ClickIdCheck as true, and an interrupt
                        // is logged while the loop goes on.
                        new Thread(new Runnable() {
                            public void run() {
                                boolean clickIdCheck = false;
                                while (!clickIdCheck) {
                                    clickIdCheck = prefs.getBoolean("ClickIdCheck", false);
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error11 = " + e, 0);
                                    }
                                }
                                // Runs again on the main thread, where it builds the views; by
                                // then ClickIdCheck is true, so the second run goes on to the page
                                // load even if the click id is still empty.
                                PushManager.mainHandler.post(FullScreenBanner.this::showWebBanner);
                            }
                        }).start();
                        // Leaves showWebBanner entirely, not just this try block, so nothing below
                        // runs on this pass.
                        return;
                    }

                    // The builder encodes each value, so JSON strings such as tokens and
                    // device_info can go in as plain query values.
                    Uri.Builder uriBuilder = new Uri.Builder()
                            .scheme("https")
                            .authority("mobile.sdkvendor.example")
                            .path("user/survey/modal")
                            .appendQueryParameter("brandid", String.valueOf(brandId))
                            .appendQueryParameter("notificationid", notification.notificationId)
                            .appendQueryParameter("sdk_version", "5.4.9.3")
                            .appendQueryParameter("deviceID", deviceId)
                            .appendQueryParameter("device", "1")
                            .appendQueryParameter("userID", userId)
                            .appendQueryParameter("gmOffset", String.valueOf(gmOffset))
                            .appendQueryParameter("clickID", clickId)
                            .appendQueryParameter("language", language)
                            .appendQueryParameter("mode", mode)
                            .appendQueryParameter("app_version", String.valueOf(appVersion))
                            .appendQueryParameter("os_version", String.valueOf(osVersion));

                    if (tokens != null && tokens.length() != 0) {
                        uriBuilder.appendQueryParameter("tokens", tokens.toString());
                    }

                    if (mobileAppId != null && !mobileAppId.isEmpty()) {
                        uriBuilder.appendQueryParameter("mobile_app_id", mobileAppId);
                    }

                    if (deviceInfoJson != null && deviceInfoJson.length() > 0) {
                        uriBuilder.appendQueryParameter("device_info", deviceInfoJson.toString());
                    }

                    if (cookieData != null && !cookieData.isEmpty()) {
                        uriBuilder.appendQueryParameter("cookieData", cookieData);
                    }

                    if (screenName != null && !screenName.isEmpty()) {
                        uriBuilder.appendQueryParameter("screen_name", screenName);
                    }

                    // The round trip through URL throws for a malformed address, which goes to the
                    // catch below before anything loads.
                    URL url = new URL(uriBuilder.build().toString());

                    webView.loadUrl(url.toString());

                    // Writes the notification back into the shared state only after the load call
                    // has been reached.
                    holder.stateRef.get().notification = notification;

                } catch (Exception e) {
                    VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error12 = " + e, 0);
                }

            } else if (notification.template.equals("4") || notification.template.equals("3") || notification.template.equals("5")) {

                // These templates share the script bridge under the name "NV" but load no remote
                // page.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.addJavascriptInterface(jsBridge.jsInterface, "NV");
                // A null base URL loads the description as inline HTML with no origin of its own.
                webView.loadDataWithBaseURL(null, notification.description, "text/html", "utf-8", null);
            }

            // Added before the close button so the button draws on top of the web content.
            rootLayout.addView(webView);

            closeButton = createCloseButton();
            setCloseButtonListener(closeButton);
            rootLayout.addView(closeButton);

            // The survey layout gets the screen width minus 2 px.
            int width = context.getResources().getDisplayMetrics().widthPixels;

            RelativeLayout surveyContainer = new RelativeLayout(context);
            RelativeLayout.LayoutParams surveyParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            surveyParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            surveyContainer.setLayoutParams(surveyParams);

            TextView actionButton = new TextView(context);
            actionButton.setPadding(25, 18, 25, 18);
            actionButton.setTextSize(17);

            TextView secondaryButton = new TextView(context);
            secondaryButton.setPadding(25, 18, 25, 18);
            secondaryButton.setTextSize(17);

            LinearLayout actionsLayout = new LinearLayout(context);
            LinearLayout buttonsLayout = new LinearLayout(context);

            surveyBuilder = new SurveyLayoutBuilder();
            // Fills actionsLayout and buttonsLayout and styles the two buttons from the
            // notification; the result is used only in the template "4" branch below.
            surveyBuilder.build(notification, actionsLayout, buttonsLayout, actionButton, secondaryButton, width - 2);

            bannerColor = notification.bgColor;
            jsBridge.parseColor(bannerColor, surveyContainer, false, false);

            // The native action bar is added only for template "4" and only when at least one
            // action label is non-empty; otherwise surveyContainer is built and then dropped.
            if (((notification.actionText != null && !notification.actionText.isEmpty()) ||
                    (notification.actionTextTwo != null && !notification.actionTextTwo.isEmpty())) &&
                    notification.template.equals("4")) {

                surveyContainer.addView(actionsLayout);
                rootLayout.addView(surveyContainer);

                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same sequence as onActionClick, but it always dismisses and has no catch
                        // of its own.
                        jsBridge.performAction(notification, 1);
                        jsBridge.onActionComplete();
                        jsBridge.trackClick("actionBtn");
                        scheduleDismiss();
                    }
                });

                secondaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Runs action 2, yet records the click under the same "actionBtn" name as
                        // the first button.
                        jsBridge.performAction(notification, 2);
                        jsBridge.onActionComplete();
                        jsBridge.trackClick("actionBtn");
                        scheduleDismiss();
                    }
                });
            }

            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "going to show full screen web banner/survey", 0);
            showDialog(rootLayout);

        } catch (Exception e) {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error13 = " + e, 0);
        }
    }

    /**
     * Downloads the banner image on a background thread and hands it to showImageBanner on the
     * main thread; an AsyncTask instance can be executed only once.
     */
    public class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {

        public String url;
        public Bitmap bitmap;
        public HttpURLConnection connection = null;

        public ImageDownloadTask(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            try {
                NvUtils utils = new NvUtils(context);
                URL imgUrl    = utils.toUrl(url);
                HttpFetcher fetcher = new HttpFetcher(context, imgUrl);
                // Any failure leaves bitmap null; the exception is logged and null is returned.
                bitmap = fetcher.downloadBitmap();
            } catch (Exception e) {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
            }

            // Also kept in the bitmap field after the task finishes.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "banner image download successfully ", 0);
            // A null bitmap only logs, so no dialog ever appears for this notification.
            if (bitmap != null) {
                showImageBanner(bitmap);
            } else {
                VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, logTag, "downloaded image is null", 0);
            }
        }
    }
}
