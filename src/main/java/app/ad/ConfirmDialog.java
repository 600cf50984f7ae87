/*
 * Builds and displays a two-button in-app dialog, following the same steps as AlertBanner but
 * adding a negative button. The constructor calls show(), which resolves both labels, puts the
 * HTML description into a JavaScript-enabled WebView and wraps it in a centred AlertDialog. It
 * then gives the dialog to a shared JsBridge. The dialog appears only in onPageFinished, which
 * also registers the decor view, records an impression and styles both buttons. Each button runs
 * its own action through the bridge, then tracks, completes and dismisses.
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

public class ConfirmDialog {

    public final String tag = "NV-CD";

    public AlertDialog dialog;
    public RelativeLayout layout;
    public String notificationId;
    public WebView webView;
    public JsBridge jsBridge;
    public AdData data;
    public InAppManager callback;
    public Context context;

    /**
     * show() is called last so that data, callback and the bridge are ready. context must be an
     * Activity, because of the cast in show().
     */
    public ConfirmDialog(Context context, AdData data, InAppManager callback) {
        this.context = context;
        this.data = data;
        this.callback = callback;
        this.jsBridge = new JsBridge(context, data, callback);
        this.show();
    }

    public final void show() {
        try {
            VisitorLogger.logWithContext(context, VisitorLogger.LogLevel.INFO, tag, "show_Dialog", 0);
            // A missing label falls back to "OK": null, the literal text "null" and "" all give
            // "OK"; any other text is used unchanged.
            String confirmLabel = (data.actionText == null || data.actionText.equals("null") || data.actionText.isEmpty()) ? "OK" : data.actionText;
            // The same fallback rule applies to the second label, with "Ignore" as its default, so
            // "Later" stays "Later" while "null" becomes "Ignore".
            String cancelLabel = (data.actionTextTwo == null || data.actionTextTwo.equals("null") || data.actionTextTwo.isEmpty()) ? "Ignore" : data.actionTextTwo;

            layout = new RelativeLayout(context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            layout.setLayoutParams(layoutParams);

            webView = new WebView(context);
            RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            webView.setLayoutParams(webParams);
            // A null base URL makes the description string the whole page, and its load completion
            // later triggers onPageFinished.
            webView.loadDataWithBaseURL(null, data.description, "text/html", "utf-8", null);
            notificationId = data.notificationId;

            // The dialog content talks back to the app through the "NV" JavaScript interface
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(jsBridge.jsInterface, "NV");
            jsBridge.parseColor(data.bgColor, webView, false, false);
            layout.addView(webView);

            // A non-Activity context makes this cast throw, and the outer catch logs the error, so
            // no dialog is created.
            AlertDialog.Builder builder = new AlertDialog.Builder((Activity) context, android.R.style.Theme_DeviceDefault_Light_Dialog);
            builder.setCancelable(true);
            builder.setView(layout);

            builder.setPositiveButton(confirmLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The first action runs only when actionTarget is set, and the 1 selects
                        // it. Tracking, completion and dismissal happen either way.
                        if (data.actionTarget != null) {
                            jsBridge.performAction(data, 1);
                        }
                        jsBridge.trackClick("actionBtn");
                        jsBridge.onActionComplete();
                        jsBridge.dismissDialog(dialog);

                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, tag, "Error1 = " + e, 0);
                    }
            }});

            builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // actionTargetTwo gates the second action, chosen with 2. The rest of the
                        // press follows the same steps as the positive button.
                        if (data.actionTargetTwo != null) {
                            jsBridge.performAction(data, 2);
                        }
                        jsBridge.trackClick("actionBtn");
                        jsBridge.onActionComplete();
                        jsBridge.dismissDialog(dialog);

                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, tag, "Error2 = " + e, 0);
                    }
                }});

            dialog = builder.create();
            // From here the bridge holds a dialog that is not yet visible; it is shown only after
            // the page finishes loading.
            jsBridge.setShowing(true);
            jsBridge.dialog = dialog;

            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                GradientDrawable shape = new GradientDrawable();
                // The rounded window background takes its fill from bgColor through the bridge,
                // and the window is sized to wrap the WebView.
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
                    // The decor view only exists for the bridge once show() has run, so
                    // registration comes right after it.
                    jsBridge.addShownView(dialog.getWindow().getDecorView());
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("notification_id", data.notificationId);
                        // A failed impression record is logged, and execution goes on to style the
                        // buttons.
                        new Analytics().record("Banner Impression", "success", "InApp Banner Shown.", 15.13, jsonObject, "banner");
                    } catch (Exception e) {
                        VisitorLogger.log(VisitorLogger.LogLevel.ERROR, tag, "Error4 = " + e, 0);
                    }
                    // getButton returns buttons only after the dialog is shown, so both buttons
                    // are styled at this point.
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setTextColor(jsBridge.parseColor(data.ctaColor, null, false, false));
                    positiveButton.setBackgroundColor(jsBridge.parseColor(data.ctaBgColor, null, false, false));
                    // The negative button uses the same ctaColor and ctaBgColor as the positive
                    // one, so both look alike.
                    Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    negativeButton.setTextColor(jsBridge.parseColor(data.ctaColor, null, false, false));
                    negativeButton.setBackgroundColor(jsBridge.parseColor(data.ctaBgColor, null, false, false));
                }
            });

        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, tag, "Error3 = " + e, 0);
        }
    }

}
