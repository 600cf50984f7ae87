/*
 * Works on views the caller has already created. build sets the orientation and widthPx width of
 * both layouts, colours and adds each labelled button to buttonsLayout, then nests buttonsLayout
 * in actionsLayout. Any failure is logged and leaves the layouts as far as they got.
 */
package app.ad;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.device.AppIconLoader;
import app.log.VisitorLogger;

/**
 * Lays out the call-to-action bar under a full-screen banner: the two buttons side by side in
 * buttonsLayout, inside actionsLayout, with the ad's button texts and CTA colours.
 */
public class SurveyLayoutBuilder {

    public final String logTag = "NV-SLB";

    public SurveyLayoutBuilder() {
    }

    public void build(AdData ad, LinearLayout actionsLayout, LinearLayout buttonsLayout, TextView button1, TextView button2, int widthPx) {
        try {
            actionsLayout.setOrientation(LinearLayout.VERTICAL);
            actionsLayout.setLayoutParams(new LinearLayout.LayoutParams(widthPx, LinearLayout.LayoutParams.WRAP_CONTENT));

            buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonsLayout.setLayoutParams(new LinearLayout.LayoutParams(widthPx, LinearLayout.LayoutParams.WRAP_CONTENT));

            AppIconLoader colours = new AppIconLoader(actionsLayout.getContext());
            // Both buttons share one text colour and one background colour: white text on black
            // when the ad's colours don't parse.
            int textColour = colours.parseColor(ad.ctaColor, "#FFFFFF");
            int backgroundColour = colours.parseColor(ad.ctaBgColor, "#000000");
            addButton(buttonsLayout, button1, ad.actionText, textColour, backgroundColour);
            addButton(buttonsLayout, button2, ad.actionTextTwo, textColour, backgroundColour);

            // buttonsLayout must not have a parent yet, since a view can have only one; a second
            // build with the same views throws and is logged.
            actionsLayout.addView(buttonsLayout);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }

    /** A button with no text is left out; the others share the bar's width equally. */
    public void addButton(LinearLayout buttonsLayout, TextView button, String text, int textColour, int backgroundColour) {
        // Hidden buttons are never added, so the bar holds 0, 1 or 2 children.
        if (text == null || text.isEmpty() || text.equals("null")) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setTextColor(textColour);
        button.setBackgroundColor(backgroundColour);
        button.setGravity(Gravity.CENTER);
        // Width 0 with weight 1: two buttons each take half the bar, and a single button takes all
        // of it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        // The 1 px margins leave a thin gap between and around the buttons.
        params.setMargins(1, 1, 1, 1);
        button.setLayoutParams(params);
        buttonsLayout.addView(button);
    }
}
