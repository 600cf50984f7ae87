/*
 * Turns images into uppercase hex text and back: PNG-compressed bytes are written as two hex
 * digits per byte, and hexToBitmap reverses that before decoding. The download methods fetch and
 * decode an image from a URL, then encode it with bitmapToHex.
 */
package app.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

import app.log.VisitorLogger;

/**
 * Bitmap utilities: network download → hex encode → decode back.
 * Bitmaps are compressed as PNG before hex encoding.
 */
public abstract class BitmapUtils {

    public static final char[] HEX_DIGITS = {
        '0','1','2','3','4','5','6','7','8','9',
        'A','B','C','D','E','F'
    };

    public static String bitmapToHex(Bitmap bitmap) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
        byte[] bytes = buffer.toByteArray();

        // The bitmap is recycled here, so callers must not draw or reuse the one they passed in.
        bitmap.recycle();

        if (bytes.length <= 0) return "";

        char[] chs = new char[bytes.length << 1];
        for (int i = 0, j = 0; i < bytes.length; ++i) {
            // The mask undoes sign extension: byte 0xAF is -81, shifting gives -6, and & 15 leaves
            // 10, giving 'A'; the next line gives 'F'.
            chs[j++] = HEX_DIGITS[(bytes[i] >> 4) & 15];
            chs[j++] = HEX_DIGITS[bytes[i] & 15];
        }
        return new String(chs);
    }


    public static Bitmap hexToBitmap(String hex) {
        int len = hex.length();
        // An odd length gets a leading zero, so "ABC" becomes "0ABC" and yields bytes 0x0A and
        // 0xBC.
        if (len % 2 != 0) {
            hex = "0" + hex;
            len++;
        }
        // Uppercasing is required because hexCharToInt rejects lowercase letters; any other
        // non-hex character throws IllegalArgumentException.
        char[] data = hex.toUpperCase().toCharArray();
        byte[] out = new byte[len >> 1];
        for (int i = 0; i < len; i += 2) {
            out[i >> 1] = (byte) ((hexCharToInt(data[i]) << 4) | hexCharToInt(data[i + 1]));
        }
        return BitmapFactory.decodeByteArray(out, 0, out.length);
    }


    /**
     * Returns null when the download fails, which is logged, or when the data is not a decodable
     * image.
     */
    public static String downloadBitmapHex(String urlStr) {
        String hex = null;
        try {
            InputStream in = new URL(urlStr).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                hex = bitmapToHex(bitmap);
            }
            in.close();
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, "NV-BM", "Error1 = " + e, 1);
        }
        return hex;
    }

    /** Same as downloadBitmapHex, but reports failures together with the given JSON data. */
    public static String downloadBitmapHexWithLog(String urlStr, JSONObject logData) {
        String hex = null;
        try {
            InputStream in = new URL(urlStr).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                hex = bitmapToHex(bitmap);
            }
            in.close();
        } catch (Exception e) {
            VisitorLogger.logWithData(VisitorLogger.LogLevel.ERROR, "NV-BM", "Error1 = " + e, 1, logData);
        }
        return hex;
    }

    public static int hexCharToInt(char c) {
        if (c >= 0x30 && c <= 0x39) {
            return c - 0x30;
        }
        if (c >= 0x41 && c <= 0x46) {
            // 0x37 is 'A' minus 10, so 'A' (0x41) gives 10 and 'F' gives 15.
            return c - 0x37;
        }
        throw new IllegalArgumentException();
    }
}
