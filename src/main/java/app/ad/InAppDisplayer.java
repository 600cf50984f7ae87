/*
 * Turns a template choice into a FullScreenBanner. Each entry point wraps the ad, manager and
 * content type in a new BannerState inside a BannerHolder and constructs the banner, calling
 * nothing on it afterwards. The fitted forms subclass FullScreenBanner inline and resize and place
 * the dialog window after its own showDialog. Positioned bars get no token map. Any exception
 * while building is logged, and that banner is skipped.
 */
package app.ad;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import org.json.JSONObject;

import app.log.VisitorLogger;
import app.push.BannerState;

/**
 * Shows the banner templates that InAppManager does not build itself, all through
 * FullScreenBanner (web content for contentType 0, an image for 1):
 * secondary (4, 102, 8) full screen; primary (3, 101, 7) as a centred card; positioned (5, 6) as a
 * bar at the top (pos 0) or bottom (pos 1) of the screen. Card and bar take the ad's width and
 * height in percent of the screen, or fit their content when none is set.
 */
public class InAppDisplayer {

    public final String logTag = "NV-IAD";

    public Context context;

    public InAppDisplayer(Context context) {
        this.context = context;
    }

    /**
     * Uses FullScreenBanner as it is, with no window changes; failures are logged as Error1.
     */
    public void showSecondaryTemplate(AdData ad, InAppManager manager, int contentType, JSONObject tokens) {
        try {
            new FullScreenBanner(context, holderFor(ad, manager, contentType), tokens);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
    }

    public void showPrimaryTemplate(AdData ad, InAppManager manager, int contentType, JSONObject tokens) {
        showFitted(ad, manager, contentType, tokens, Gravity.CENTER);
    }

    public void showPositionedAtStart(AdData ad, InAppManager manager, int contentType) {
        showFitted(ad, manager, contentType, null, Gravity.TOP);
    }

    public void showPositionedAtEnd(AdData ad, InAppManager manager, int contentType) {
        showFitted(ad, manager, contentType, null, Gravity.BOTTOM);
    }

    /** FullScreenBanner whose dialog window is then sized to the ad and placed by gravity. */
    public void showFitted(final AdData ad, InAppManager manager, int contentType, JSONObject tokens, final int gravity) {
        try {
            new FullScreenBanner(context, holderFor(ad, manager, contentType), tokens) {
                @Override
                public void showDialog(RelativeLayout view) {
                    // super runs first so the dialog exists before its window is resized; a null
                    // dialog or window is left untouched.
                    super.showDialog(view);
                    if (dialog == null || dialog.getWindow() == null) {
                        return;
                    }
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    Window window = dialog.getWindow();
                    // Only the centred card takes the ad's width; top and bottom bars always span
                    // the screen. Example: width 80 on a 1080 px screen gives 864 px.
                    int width = gravity == Gravity.CENTER ? percentOf(ad.width, metrics.widthPixels) : WindowManager.LayoutParams.MATCH_PARENT;
                    window.setLayout(width, percentOf(ad.height, metrics.heightPixels));
                    window.setGravity(gravity);
                    // Bars clear the dim-behind flag so the app under them stays undimmed; the
                    // card leaves the flag as FullScreenBanner set it.
                    if (gravity != Gravity.CENTER) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }
                }
            };
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }
    }

    /**
     * 0 or negative means fit the content; values over 100 are capped. Examples on 2000 px: 150
     * gives 2000 and 50 gives 1000. Integer division floors, so 33 of 1001 gives 330.
     */
    public int percentOf(int percent, int screenPixels) {
        if (percent <= 0) {
            return WindowManager.LayoutParams.WRAP_CONTENT;
        }
        return screenPixels * Math.min(percent, 100) / 100;
    }

    /**
     * A fresh state for every banner, so two banners never share one.
     */
    public BannerHolder holderFor(AdData ad, InAppManager manager, int contentType) {
        BannerState state = new BannerState(context);
        state.manager = manager;
        state.notification = ad;
        state.contentType = contentType;
        return new BannerHolder(state);
    }
}
