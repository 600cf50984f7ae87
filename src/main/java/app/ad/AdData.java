/*
 * Holds one in-app banner's settings as plain public fields that the display classes read
 * directly. The shown code uses the id, the two call-to-action sets, the button texts and CTA
 * colours, width and height, and the two repeat rules. Nothing is validated here, so each reader
 * applies its own fallback.
 */
package app.ad;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One in-app banner as parsed by InAppManager.parseNotifications from the stored banner list. The
 * views (AlertBanner, ConfirmDialog, FullScreenBanner, InAppDisplayer) read the same fields.
 */
public class AdData {

    public String brandId;
    /** The banner's HTML, or the image URL for image templates; replaceTokens fills its [[key]]s. */
    public String description;
    /**
     * Key that JsBridge sends to NVClickHandler as "nid" and uses for the viewed, clicked,
     * never-show and snooze records.
     */
    public String notificationId;
    public String template;
    public int timeDelayPage;
    public int noOfTimesPerUser;
    /**
     * Button 1's call to action; when it is null, NV.action(1) skips performAction but still
     * records the click and closes the banner.
     */
    public String actionTarget;
    /**
     * Button 1's label; null, empty or the text "null" makes SurveyLayoutBuilder hide the button.
     */
    public String actionText;
    public String actionUrl;
    public String pageUrlCond;
    public String bgColor;
    /**
     * ctaBgColor and ctaColor colour both buttons of the action bar, falling back to a black
     * background and white text when they don't parse.
     */
    public String ctaBgColor;
    public String ctaColor;
    public String fontColor;
    /** Percentage of the page that must be scrolled before the banner shows; 0 shows it at once. */
    public int scroll;
    public int pos;
    public int customRuleGc;
    public JSONArray customRule;
    public JSONArray actionParams;
    public int appLaunches;

    // Optional fields: the parser leaves these defaults when the key is missing.
    public String animation;
    public int ctaTemplate;
    public JSONArray appVersion;
    public JSONArray osVersion;
    /** Shows allowed per app launch; with no limit sent, only noOfTimesPerUser applies. */
    public int noOfTimesPerAL = Integer.MAX_VALUE;
    /** Width and height of the primary and positioned templates, in percent of the screen. */
    public int width;
    /**
     * In percentOf, 0 or less fits the content and values above 100 are capped at the full screen.
     */
    public int height;
    /**
     * Starts empty rather than null; performAction still sends "{}" if it is set to null.
     */
    public JSONObject actionExtra = new JSONObject();
    public JSONObject actionExtraTwo = new JSONObject();
    /**
     * The *Two fields are button 2's call to action, chosen by performAction when button is 2.
     */
    public String actionTargetTwo;
    public String actionTextTwo;
    public String actionUrlTwo;
    public JSONArray actionParamsTwo;
    /** Seconds before the close button shows; "0" never shows it. */
    public String closeBtn;
    /** Hours the banner stays away after a click ("0": never again). */
    public String repeatClick;
    /** Hours the banner stays away after it is closed ("0": until the next session). */
    public String repeatClose;
    public JSONObject dynamicTokens;
    public int hideTokens;

    public int showCount;

    public AdData() {
    }
}
