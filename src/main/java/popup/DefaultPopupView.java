/*
 * Builds the push permission popup's view in code from an NVPopupDesign read off the launching
 * Intent, and reports the user's choice through a static listener. createView sets design first;
 * placeCard then puts the card from buildCard on a half-transparent black root. Subclasses change
 * where the card goes by overriding placeCard, and change button two's border by overriding
 * buttonTwoBorderWidth. Each createView call builds a new view tree.
 */
package popup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.permission.NVPopupDesign;
import com.welmetix.welmetix.permission.NVPushPermissionActivity;

import app.device.AppIconLoader;

/**
 * The push permission popup of template 0: a card in the middle of the dimmed screen with the
 * design's title, description and two buttons, one under the other. "Allow" (button one) answers
 * NVPushPermissionActivity.popupListener with true, "Maybe later" (button two) with false. Sizes
 * and text styles come from the nv_prpp* resources.
 */
public class DefaultPopupView {

    public final String logTag = "NV-PPV";

    public Activity activity;
    /**
     * Converts dp to pixels, parses colours with fallbacks and resolves text styles for every view
     * built here.
     */
    public AppIconLoader iconLoader;
    /**
     * Set by createView and read by buildCard, so buildCard must run after createView.
     */
    public NVPopupDesign design;

    public DefaultPopupView(Activity activity) {
        this.activity = activity;
        this.iconLoader = new AppIconLoader(activity);
    }

    public View createView(Intent intent) {
        design = intent.getParcelableExtra("nv_custom_push_permission_popup_data");
        if (design == null) {
            // Without the extra, a default NVPopupDesign is used so that the view can still be
            // built.
            design = new NVPopupDesign();
        }
        FrameLayout root = new FrameLayout(activity);
        // An alpha of 128 out of 255 dims the screen behind the card to about half.
        root.setBackgroundColor(Color.argb(128, 0, 0, 0));

        placeCard(root, buildCard());
        return root;
    }

    /** The card centred on the dimmed screen. */
    public void placeCard(FrameLayout root, LinearLayout card) {
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // A 24 dp margin on all sides keeps the full-width card off the screen edges.
        int margin = iconLoader.dpToPx(24);
        cardParams.setMargins(margin, margin, margin, margin);
        root.addView(card, cardParams);
    }

    /** Title, description and the two buttons on the design's background. */
    public LinearLayout buildCard() {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dimen(R.integer.nv_prppMainLeftPadding), dimen(R.integer.nv_prppMainTopPadding),
                dimen(R.integer.nv_prppMainRightPadding), dimen(R.integer.nv_prppMainBottomPadding));
        GradientDrawable background = new GradientDrawable();
        // White is the fallback handed to parseColor for the card background. Text colours below
        // fall back to black.
        background.setColor(iconLoader.parseColor(design.backgroundColor, "#FFFFFF"));
        background.setCornerRadius(iconLoader.dpToPx(16));
        card.setBackground(background);

        TextView title = new TextView(activity);
        title.setText(design.title);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(iconLoader.parseColor(design.titleTextColor, "#000000"));
        // Text sizes are integer resources used as sp directly, while paddings, margins and widths
        // go through dimen to become pixels.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, number(R.integer.nv_prppTitleTextSize));
        // getTextStyle takes a resource name and a default. The title defaults to bold and the
        // description to normal.
        title.setTypeface(Typeface.DEFAULT, iconLoader.getTextStyle("nv_prppTitleTextStyle", Typeface.BOLD));
        card.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView description = new TextView(activity);
        description.setText(design.description);
        description.setGravity(Gravity.CENTER);
        description.setTextColor(iconLoader.parseColor(design.descriptionTextColor, "#000000"));
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, number(R.integer.nv_prppDescTextSize));
        description.setTypeface(Typeface.DEFAULT, iconLoader.getTextStyle("nv_prppDescTextStyle", Typeface.NORMAL));
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionParams.setMargins(0, dimen(R.integer.nv_prppDescTopMargin), 0, dimen(R.integer.nv_prppDescBottomMargin));
        card.addView(description, descriptionParams);

        // Button one's border width comes straight from a resource. Button two's goes through
        // buttonTwoBorderWidth so that a template subclass can use another value.
        Button buttonOne = button(design.buttonOneText, design.buttonOneTextColor, design.buttonOneBackgroundColor,
                design.buttonOneBorderColor, design.buttonOneBorderRadius, dimen(R.integer.nv_prppBtnOneBorderWidth),
                number(R.integer.nv_prppBtnOneTextSize), iconLoader.getTextStyle("nv_prppBtnOneTextStyle", Typeface.BOLD));
        // Button sizes are fixed pixel values from resources, not MATCH_PARENT, so the buttons
        // keep their size whatever the card's width.
        card.addView(buttonOne, new LinearLayout.LayoutParams(dimen(R.integer.nv_prppBtnOneWidth), dimen(R.integer.nv_prppBtnOneHeight)));
        buttonOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only reports true; nothing in this class closes the popup.
                answer(true);
            }
        });

        Button buttonTwo = button(design.buttonTwoText, design.buttonTwoTextColor, design.buttonTwoBackgroundColor,
                design.buttonTwoBorderColor, design.buttonTwoBorderRadius, buttonTwoBorderWidth(),
                number(R.integer.nv_prppBtnTwoTextSize), iconLoader.getTextStyle("nv_prppBtnTwoTextStyle", Typeface.NORMAL));
        LinearLayout.LayoutParams buttonTwoParams = new LinearLayout.LayoutParams(dimen(R.integer.nv_prppBtnTwoWidth), dimen(R.integer.nv_prppBtnTwoHeight));
        buttonTwoParams.setMargins(0, dimen(R.integer.nv_prppBtnTwoTopMargin), 0, 0);
        card.addView(buttonTwo, buttonTwoParams);
        buttonTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(false);
            }
        });
        return card;
    }

    public int buttonTwoBorderWidth() {
        // The template 0 resource; TemplatePopupView returns its own.
        return dimen(R.integer.nv_prppBtnTwoBorderWidthTemp0);
    }

    public Button button(String text, String textColour, String backgroundColour, String borderColour, int radiusDp, int borderWidthPx, int textSizeSp, int textStyle) {
        Button button = new Button(activity);
        button.setText(text);
        // Keeps the design's letter case, which button styles would otherwise often turn to
        // capitals.
        button.setAllCaps(false);
        button.setTextColor(iconLoader.parseColor(textColour, "#000000"));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        button.setTypeface(Typeface.DEFAULT, textStyle);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(iconLoader.parseColor(backgroundColour, "#FFFFFF"));
        // The radius is given in dp and converted here, while borderWidthPx already arrives in
        // pixels from dimen.
        shape.setCornerRadius(iconLoader.dpToPx(radiusDp));
        // The border colour falls back to fully transparent, so a design with no border colour
        // shows no visible border.
        shape.setStroke(borderWidthPx, iconLoader.parseColor(borderColour, "#00000000"));
        button.setBackground(shape);
        return button;
    }

    public void answer(boolean allow) {
        // popupListener is a static field on NVPushPermissionActivity. When it is null, the click
        // is dropped without any report.
        if (NVPushPermissionActivity.popupListener != null) {
            NVPushPermissionActivity.popupListener.onResult(allow);
        }
    }

    public int number(int resId) {
        // Returns the raw integer, used as is for text sizes in sp.
        return activity.getResources().getInteger(resId);
    }

    /** An nv_prpp* size resource (in dp) in pixels. */
    public int dimen(int resId) {
        // These sizes live in integer resources rather than dimens, so each call converts them
        // afresh.
        return iconLoader.dpToPx(number(resId));
    }
}
