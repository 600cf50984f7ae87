/*
 * Reuses DefaultPopupView's card but places it differently. It inserts the app icon above the
 * title, anchors the card to the bottom of the screen and slides it in from below. Button two's
 * border width comes from a template 1 resource instead of template 0's.
 */
package popup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welmetix.welmetix.R;

import app.animation.InterpolatorFactory;
import app.log.VisitorLogger;

/**
 * The push permission popup for templates other than 0: the same card as DefaultPopupView, with
 * the app icon above the title, sliding up from the bottom of the dimmed screen.
 */
public class TemplatePopupView extends DefaultPopupView {

    public TemplatePopupView(Activity activity) {
        super(activity);
    }

    @Override
    public void placeCard(FrameLayout root, LinearLayout card) {
        try {
            // If the icon fails to load or throws, that is logged and the card is shown without
            // the icon.
            Bitmap icon = iconLoader.loadAppIcon(activity.getPackageManager(), activity.getPackageName());
            if (icon != null) {
                ImageView iconView = new ImageView(activity);
                iconView.setImageBitmap(icon);
                int size = iconLoader.dpToPx(48);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(size, size);
                iconParams.setMargins(0, 0, 0, dimen(R.integer.nv_prppDescTopMargin));
                // Index 0 puts the 48 dp icon above the title, which buildCard added first.
                card.addView(iconView, 0, iconParams);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
        root.addView(card, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Starting one full screen height down puts the card entirely off screen before the 300 ms
        // slide up to its resting place.
        card.setTranslationY(activity.getResources().getDisplayMetrics().heightPixels);
        card.animate().translationY(0).setDuration(300).setInterpolator(InterpolatorFactory.cubic(0.2f, 0f, 0f, 1f)).start();
    }

    @Override
    public int buttonTwoBorderWidth() {
        return dimen(R.integer.nv_prppBtnTwoBorderWidthTemp1);
    }
}
