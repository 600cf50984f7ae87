/*
 * Converts text to and from Base64 over UTF-8 bytes, and pulls a JSON array out of a dot-separated
 * token. decodeFirstValue and decodeJsonArray share one path: NvUtils.lastSegment splits the token
 * on a dot, that segment is Base64-decoded with decodeBase64, lastSegment splits the result on
 * '=', and that remainder is parsed as a JSON array. Each step stops on null or empty output, so
 * both methods return null rather than throwing when the JSON cannot be parsed.
 */
package app.network;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;

import app.device.NvUtils;
import app.log.VisitorLogger;

public class Base64Codec
{
    public final String logTag = "NV-ED";

    /**
     * @param str String to be encoded
     * @return encoded str
     * @description Method to encode base64 string
     */
    public String encodeBase64(String str)
    {
        // Base64.DEFAULT pads with '=' and wraps long output in line breaks, so a long result
        // spans several lines.
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    /**
     * @param str String to be decoded
     * @return decoded str
     * @description Method to decode base64 string
     */
    public String decodeBase64(String str)
    {
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which propagates
        // out of both methods below.
        byte[] bytes = Base64.decode(str, Base64.DEFAULT);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public String decodeFirstValue(String str)
    {
        String subStr = null;
        if(str != null && !str.isEmpty())
        {
            String lastSubStr = NvUtils.lastSegment(str, "\\.");
            if (lastSubStr != null && !lastSubStr.isEmpty())
            {
                String decodedStr = new Base64Codec().decodeBase64(lastSubStr);
                if (decodedStr != null && !decodedStr.isEmpty())
                {
                    String subEqual = NvUtils.lastSegment(decodedStr, "=");
                    if (subEqual != null && !subEqual.isEmpty())
                    {
                        try
                        {
                            JSONArray jsonArr = new JSONArray(subEqual);
                            // The first element is quoted whatever its type: ["abc",1] gives "abc"
                            // with its quotes, [5] gives "5"; an empty array makes get(0) throw
                            // JSONException, which is logged here so the method returns null.
                            subStr = "\"" + jsonArr.get(0) + "\"";
                        }
                        catch (JSONException ex) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + ex, 0);
                        }
                    }
                }
            }
        }
        return subStr;
    }

    public JSONArray decodeJsonArray(String str)
    {
        JSONArray jsonArr = null;
        if(str != null && !str.isEmpty())
        {
            String lastSubStr = NvUtils.lastSegment(str, "\\.");
            if (lastSubStr != null && !lastSubStr.isEmpty())
            {
                String decodedStr = new Base64Codec().decodeBase64(lastSubStr);
                if (decodedStr != null && !decodedStr.isEmpty())
                {
                    String subEqual = NvUtils.lastSegment(decodedStr, "=");
                    if (subEqual != null && !subEqual.isEmpty())
                    {
                        try
                        {
                            jsonArr = new JSONArray(subEqual);
                        }
                        catch (JSONException ex) {
                            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error2 = " + ex, 0);
                        }
                    }
                }
            }
        }
        return jsonArr;
    }
}
