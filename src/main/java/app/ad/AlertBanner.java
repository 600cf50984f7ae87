/*
 * Builds and displays a one-button in-app message from an AdData. The constructor calls show() at
 * once, and show() puts the ad's HTML description into a JavaScript-enabled WebView inside a
 * centred AlertDialog. It also hands that dialog to a JsBridge built from the same context, data
 * and callback. show() only creates the dialog; the WebViewClient's onPageFinished shows it,
 * registers its decor view with the bridge, records an impression and colours the button. A button
 * press goes through the bridge to run the action, track the click, report completion and dismiss.
 */
package app.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.events.Analytics;
import app.log.VisitorLogger;
import org.json.JSONObject;

public class AlertBanner {

    public final String tag = "NV-AD";
    public Context context;
    public AlertDialog dialog;
    public RelativeLayout layout;
    /**
     * Set from data.notificationId during show().
     */
    public String notificationId;
    public WebView webView;
    /**
     * Created in the constructor before show() runs, so show(), the click listener and the
     * page-finished callback all share this one bridge.
     */
    public JsBridge jsBridge;
    public AdData data;
    public InAppManager callback;

    /**
     * Building the banner is enough to display it, because show() runs last, once the fields and
     * bridge are set. context must be an Activity, since show() casts it for the dialog builder.
     */
    public AlertBanner(Context context, AdData data, InAppManager callback) {
        this.context = context;
        this.data = data;
        this.callback = callback;
        this.jsBridge = new JsBridge(context, data, callback);
        this.show();
    }

    public final void show() {
        try {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, tag, "show_alert", 0);

            layout = new RelativeLayout(context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layout.setLayoutParams(layoutParams);

            webView = new WebView(context);
            RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            webView.setLayoutParams(webParams);
            // With a null base URL the description string itself is the page, and onPageFinished
            // fires once it has rendered.
            webView.loadDataWithBaseURL(null, data.description, "text/html", "utf-8", null);
            notificationId = data.notificationId;

            // The banner content talks back to the app through the "NV" JavaScript interface
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(jsBridge.jsInterface, "NV");
            // Here parseColor is given the WebView and its return value is ignored, unlike the
            // later calls, which pass null and use the returned colour.
            jsBridge.parseColor(data.bgColor, webView, false, false);

            layout.addView(webView);

            // A missing label falls back to "OK": null, the literal text "null" and "" all give
            // "OK", while "Shop now" is used as is.
            String confirmLabel = (data.actionText == null || data.actionText.equals("null") || data.actionText.isEmpty()) ? "OK" : data.actionText;

            // If context is not an Activity, the cast throws, the outer catch logs it, and no
            // dialog is created.
            AlertDialog.Builder builder = new AlertDialog.Builder((Activity) context, android.R.style.Theme_DeviceDefault_Light_Dialog);
            builder.setCancelable(true);
            builder.setView(layout);
            builder.setPositiveButton(confirmLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // With no target, performAction is skipped, but the click is still tracked
                        // and the dialog still dismissed. The argument 1 pairs with actionTarget,
                        // as 2 pairs with actionTargetTwo in ConfirmDialog.
                        if (data.actionTarget != null) {
                            jsBridge.performAction(data, 1);
                        }
                        jsBridge.trackClick("actionBtn");
                        jsBridge.onActionComplete();
                        jsBridge.dismissDialog(dialog);

                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, tag, "Error1 = " + e, 0);
                    }
                }
            });

            dialog = builder.create();
            // The bridge holds the dialog from this point, before the dialog is actually shown in
            // onPageFinished.
            jsBridge.setShowing(true);
            jsBridge.dialog = dialog;


            Window window = dialog.getWindow();
            if (window != null) {
                // The window wraps its content and gets a rounded background filled from bgColor.
                // If there is no window, this styling is skipped but the dialog is still used.
                window.setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                GradientDrawable shape = new GradientDrawable();
                jsBridge.applyBackground(data.bgColor, null, shape);
                shape.setCornerRadius(15);
                window.setBackgroundDrawable(shape);
                window.setGravity(Gravity.CENTER);
            }


            // The dialog is shown only once the HTML content has finished loading
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    dialog.show();
                    // AlertDialog only yields its buttons once shown, which is why button
                    // colouring follows dialog.show() here and is not done while building.
                    jsBridge.addShownView(dialog.getWindow().getDecorView());
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("notification_id", data.notificationId);
                        // A failure here is logged and does not stop the button colouring below.
                        new Analytics().record("Banner Impression", "success", "InApp Banner Shown.", 15.12, jsonObject, "banner");
                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, tag, "Error3 = " + e, 0);
                    }
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setTextColor(jsBridge.parseColor(data.ctaColor, null, false, false));
                    positiveButton.setBackgroundColor(jsBridge.parseColor(data.ctaBgColor, null, false, false));
                }
            });

        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, tag, "Error2 = " + e, 0);
        }
    }
}
