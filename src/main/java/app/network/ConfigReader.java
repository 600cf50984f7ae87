/*
 * Loads the welmetix_* manifest meta-data into four public fields that the getters expose; the
 * values stay as read at construction unless a setter is called later.
 */
package app.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.log.VisitorLogger;

/**
 * Reads the welmetix_* meta-data entries from the app manifest once, during construction. If
 * the package lookup fails, the field defaults stay: logging disabled, no debug log file, bid 0,
 * bidExtra null.
 */
public class ConfigReader
{
    public final String logTag = "NV-MW";
    /**
     * Kept only if the package lookup fails; after a successful lookup the constructor replaces it
     * based on the manifest.
     */
    public String disableLog = "yes";//By Default Disable Log

    public String writeDebugModeLog = "no";

    public int bid = 0;
    public String bidExtra = null;

    public ConfigReader(Context context)
    {
        try
        {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A manifest with no meta-data at all reads as one with every entry absent.
            Bundle bundle = ai.metaData != null ? ai.metaData : new Bundle();

            String logFlag = bundle.getString("welmetix_disable_log");
            // Any non-empty value disables logging, including "no" or "false"; only an absent or
            // empty entry turns logging on.
            if (logFlag != null && !logFlag.isEmpty())
            {
                setDisableLog("yes");
            }
            else
            {
                setDisableLog("no");
            }

            String logFile = bundle.getString("welmetix_write_debug_mode_log_file");
            // Only the exact string "yes" enables the debug log file; "YES" or "true" give "no".
            if (logFile != null && !logFile.isEmpty() && logFile.equals("yes"))
            {
                setWriteDebugModeLog(logFile);
            }
            else
            {
                setWriteDebugModeLog("no");
            }

            // Bundle.getInt returns 0 when the key is missing or holds a non-int value, such as a
            // number written as a string.
            int bid = bundle.getInt("welmetix_bid");
            setBid(bid);

            String bidExtra = bundle.getString("welmetix_bid_e");
            // An absent entry stores null, the same as the default.
            setBidExtra(bidExtra);
        }
        catch (PackageManager.NameNotFoundException ex) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR, logTag, "Error1 = " + ex, 0);
        }
    }

    /**
     * Final because the constructor calls it, so a subclass cannot override what construction
     * writes; the same holds for the other setters.
     */
    public final void setDisableLog(String disableLog)
    {
        this.disableLog = disableLog;
    }

    public String getDisableLog()
    {
        return this.disableLog;
    }

    public final void setWriteDebugModeLog(String writeDebugModeLog)
    {
        this.writeDebugModeLog = writeDebugModeLog;
    }

    public String getWriteDebugModeLog()
    {
        return this.writeDebugModeLog;
    }

    public final void setBid(int bid)
    {
        this.bid = bid;
    }

    public int getBid()
    {
        return this.bid;
    }

    public final void setBidExtra(String bidExtra)
    {
        this.bidExtra = bidExtra;
    }

    public String getBidExtra()
    {
        return this.bidExtra;
    }
}
