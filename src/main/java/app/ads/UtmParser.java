/*
 * Turns a URL query string into a key/value map, then copies the five standard UTM parameters that
 * have non-empty values into a JSON object. Callers pass parseQuery's result to buildUtmJson.
 * buildUtmJson also saves its result in the static lastUtmJson, so the latest result is shared by
 * all instances.
 */
package app.ads;

import java.util.HashMap;

import org.json.JSONObject;

import app.device.DeviceInfo;
import app.log.VisitorLogger;

public class UtmParser implements DeviceInfo {

    public static JSONObject lastUtmJson = null;
    public final String tag;

    public UtmParser(){
        tag = "NV-UtmD";
    }

    /**
     * Splits on "&" and then "=", so "utm_source=a&x&utm_medium=" gives {utm_source=a, x="",
     * utm_medium=""}. A later duplicate key overwrites the earlier one, text after a second "=" is
     * dropped, and values are not URL-decoded. A null query throws inside the try, so the error is
     * logged and an empty map is returned.
     */
    public HashMap parseQuery(String query) {
        HashMap map = null;
        try {
            map = new HashMap();
            String param[] = query.split("&");
            String pair[];
            String value;
            for (String aParam : param) {
                pair = aParam.split("=");
                // "utm_medium=".split("=") yields only ["utm_medium"] because trailing empty
                // strings are removed, so the else branch also covers a key with an empty value.
                if (pair.length > 1) {
                    value = pair[1];
                } else {
                    value = "";
                }
                map.put(pair[0], value);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-UtmD", "Error1 = " + e, 0);
        }
        return map;
    }


    /**
     * A key is added only when it is present with a non-empty value. An absent or empty key is
     * logged at INFO and left out, so the result may be an empty object. A null map makes
     * containsKey throw, which is logged, and the empty JSONObject is still returned and stored.
     */
    public JSONObject buildUtmJson(HashMap map) {
        JSONObject utmJson = null;
        try {
            utmJson = new JSONObject();
            if (map.containsKey("utm_campaign")) {
                String utmValue = (String) map.get("utm_campaign");
                if (utmValue != null && !utmValue.isEmpty())
                    utmJson.put("utm_campaign", utmValue);
                else
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-UtmD", "Value of UTM_CAMPAIGN not found!!", 2);
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-UtmD", "UTM_CAMPAIGN not found!!", 2);
            }
            if (map.containsKey("utm_medium")) {
                String utmValue = (String) map.get("utm_medium");
                if (utmValue != null && !utmValue.isEmpty())
                    utmJson.put("utm_medium", utmValue);
                else
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-UtmD", "Value of UTM_MEDIUM not found!!", 2);
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-UtmD", "UTM_MEDIUM not found!!", 2);
            }
            if (map.containsKey("utm_source")) {
                String utmValue = (String) map.get("utm_source");
                if (utmValue != null && !utmValue.isEmpty())
                    utmJson.put("utm_source", utmValue);
                else
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-UtmD", "Value of UTM_SOURCE not found!!", 2);
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-UtmD", "UTM_SOURCE not found!!", 2);
            }
            if (map.containsKey("utm_content")) {
                String utmValue = (String) map.get("utm_content");
                if (utmValue != null && !utmValue.isEmpty())
                    utmJson.put("utm_content", utmValue);
                else
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-UtmD", "Value of UTM_CONTENT not found!!", 2);
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-UtmD", "UTM_CONTENT not found!!", 2);
            }
            if (map.containsKey("utm_term")) {
                String utmValue = (String) map.get("utm_term");
                if (utmValue != null && !utmValue.isEmpty())
                    utmJson.put("utm_term", utmValue);
                else
                    VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-UtmD", "Value of UTM_TERM not found!!", 2);
            } else {
                VisitorLogger.log(VisitorLogger.LogLevel.INFO, "NV-UtmD", "UTM_TERM not found!!", 2);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-UtmD", "Error2 = " + e, 0);
        }
        // This runs after the catch as well, so a failed call still replaces the previous shared
        // result.
        lastUtmJson = utmJson;
        return utmJson;
    }


}
