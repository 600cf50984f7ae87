/*
 * Every lookup goes through resourceId, which asks Resources.getIdentifier for a name in the host
 * package, so a missing or empty name yields 0 and the caller's default. Failures are logged with
 * a numbered error and fall back to the default instead of throwing. The exceptions are getColor
 * and parseColor, which still parse defHex, so that must be a valid colour. The class keeps only
 * its context. dpToPx, dpFloat and getDimension convert between dp and pixels using the screen
 * density.
 */
package app.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Window;

import app.log.VisitorLogger;

/**
 * Reads the SDK's look and config values from the host app's resources by name, each with the
 * caller's default, and loads the app icon.
 */
public class AppIconLoader {
    public final String logTag = "NV-AIL";
    public Context context;

    public AppIconLoader(Context context) {
        this.context = context;
    }

    /**
     * Id of the named resource of the given type in the host package, or 0 when there is none.
     */
    private int resourceId(String name, String type) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        // Searches by name in the host app's package at run time, so values the host defines under
        // these names are found.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Text of the named string resource, or def when it is missing or empty.
     */
    public String getConfigValue(String name, String def) {
        try {
            int id = resourceId(name, "string");
            if (id != 0) {
                String value = context.getString(id);
                // An empty string resource counts as missing, so an empty value still gives def.
                if (value != null && !value.isEmpty()) {
                    return value;
                }
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + e, 0);
        }
        return def;
    }

    /**
     * Same lookup as getConfigValue under another name.
     */
    public String getText(String name, String def) {
        return getConfigValue(name, def);
    }

    /**
     * The named color resource, or defHex parsed.
     */
    public int getColor(String name, String defHex) {
        try {
            int id = resourceId(name, "color");
            if (id != 0) {
                return context.getResources().getColor(id);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + e, 0);
        }
        // Reached only when the resource is missing or failed to load; a malformed defHex throws
        // out of this method.
        return Color.parseColor(defHex);
    }

    /**
     * A color given as text, such as "#RRGGBB" or "#AARRGGBB"; defHex when it does not parse.
     */
    public int parseColor(String color, String defHex) {
        try {
            // Trimmed first, so " #FF0000 " parses; a null colour throws inside the try and gives
            // defHex.
            return Color.parseColor(color.trim());
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error3 = " + e, 0);
        }
        return Color.parseColor(defHex);
    }

    /**
     * "rgba(r,g,b,a)" with a from 0 to 1 gives {alpha, red, green, blue}, each 0 to 255, the order
     * Color.argb takes. A missing alpha counts as 1.
     */
    public int[] parseRgba(String rgba) {
        int[] argb = {255, 255, 255, 255};
        try {
            // Takes the text between the first '(' and the last ')' and splits it on commas.
            // Example: "rgba(255, 128, 0, 0.5)" gives {128, 255, 128, 0}, since alpha 0.5 × 255 =
            // 127.5 rounds to 128.
            String[] parts = rgba.substring(rgba.indexOf('(') + 1, rgba.lastIndexOf(')')).split(",");
            for (int i = 0; i < 3; i++) {
                // Channels are not range-checked. A parse failure part-way keeps the channels
                // already read and leaves the rest at 255, so "rgb(10,x,0)" gives {255, 10, 255,
                // 255}.
                argb[i + 1] = Integer.parseInt(parts[i].trim());
            }
            if (parts.length > 3) {
                argb[0] = Math.round(Float.parseFloat(parts[3].trim()) * 255);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error4 = " + e, 0);
        }
        return argb;
    }

    /**
     * The named integer resource, or def.
     */
    public int getSize(String name, int def) {
        try {
            int id = resourceId(name, "integer");
            if (id != 0) {
                return context.getResources().getInteger(id);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error5 = " + e, 0);
        }
        return def;
    }

    /**
     * The named dimen resource in dp, else the integer resource of that name, else def.
     */
    public int getDimension(String name, int def) {
        try {
            int id = resourceId(name, "dimen");
            if (id != 0) {
                Resources res = context.getResources();
                // getDimension returns pixels, and dividing by density gives dp back: 24 px at
                // density 1.5 is 16.
                return Math.round(res.getDimension(id) / res.getDisplayMetrics().density);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error6 = " + e, 0);
        }
        // Falls back to an integer resource of the same name, which getSize turns into def when
        // that is missing too.
        return getSize(name, def);
    }

    /**
     * The named string resource as a Typeface style: "normal", "bold", "italic" or "bold_italic"
     * (or the style number itself); def otherwise.
     */
    public int getTextStyle(String name, int def) {
        String style = getConfigValue(name, null);
        if (style == null) {
            return def;
        }
        // Matching ignores case and surrounding spaces, so "Bold " counts as bold.
        style = style.trim().toLowerCase();
        if (style.equals("normal")) {
            return Typeface.NORMAL;
        } else if (style.equals("bold")) {
            return Typeface.BOLD;
        } else if (style.equals("italic")) {
            return Typeface.ITALIC;
        } else if (style.equals("bold_italic") || style.equals("bolditalic") || style.equals("bold|italic")) {
            return Typeface.BOLD_ITALIC;
        }
        try {
            // Any other text must be a number and is used with no range check: "3" gives 3, which
            // is Typeface.BOLD_ITALIC. Text that is not a number gives def.
            return Integer.parseInt(style);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error7 = " + e, 0);
        }
        return def;
    }

    /**
     * The font whose asset path is in the string "nv_fontAsset"; Typeface.DEFAULT when it is
     * missing, empty, "null" or cannot be loaded.
     */
    public Typeface getTypeface() {
        String assetPath = getConfigValue("nv_fontAsset", null);
        // getConfigValue already turns a missing or empty resource into null, leaving only the
        // literal "null" to check here.
        if (assetPath != null && !assetPath.equals("null")) {
            try {
                return Typeface.createFromAsset(context.getAssets(), assetPath);
            } catch (Exception e) {
                VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error8 = " + e, 0);
            }
        }
        return Typeface.DEFAULT;
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25, giving 26 px.
        return Math.round(dpFloat(dp));
    }

    /**
     * Unrounded pixels for the given dp, using the current display density.
     */
    public float dpFloat(int dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Id of the named drawable, or 0.
     */
    public int iconResourceId(String name) {
        return resourceId(name, "drawable");
    }

    /**
     * Id of the named raw sound, or 0.
     */
    public int getSoundResId(String name) {
        return resourceId(name, "raw");
    }

    /**
     * The drawable named by the string "nv_default_appicon" when there is one, otherwise the
     * launcher icon of packageName, as a Bitmap; null when neither can be read.
     */
    public Bitmap loadAppIcon(PackageManager pm, String packageName) {
        try {
            // A host drawable named by "nv_default_appicon" takes priority over the launcher icon;
            // a missing name gives id 0 and skips this step.
            int defaultIcon = iconResourceId(getConfigValue("nv_default_appicon", null));
            if (defaultIcon != 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), defaultIcon);
                if (bitmap != null) {
                    return bitmap;
                }
            }
            Drawable icon = pm.getApplicationInfo(packageName, 0).loadIcon(pm);
            // A bitmap-backed icon is used as it is; any other drawable, such as an adaptive icon,
            // is drawn onto a new bitmap.
            if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
                return ((BitmapDrawable) icon).getBitmap();
            }
            // Drawables with no intrinsic size report -1. Taking the max with 1 keeps createBitmap
            // from getting a size of zero or less, which it rejects.
            int width = Math.max(icon.getIntrinsicWidth(), 1);
            int height = Math.max(icon.getIntrinsicHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bounds must be set before draw, or the drawable draws into its default empty
            // bounds.
            icon.setBounds(0, 0, width, height);
            icon.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error9 = " + e, 0);
        }
        return null;
    }

    /**
     * Readies the activity's window for a popup drawn by the SDK: no title bar and a transparent
     * background, so only the popup's own view shows over the app. Must run before setContentView.
     */
    public void prepare(Activity activity) {
        try {
            // requestWindowFeature throws once content has been added; that exception is caught
            // here and logged as Error10.
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error10 = " + e, 0);
        }
    }
}
