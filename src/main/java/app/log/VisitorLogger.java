/*
 * Routes log messages through one dispatcher that decides whether to print them to the Android
 * log, based on the package name, a bid type and config values, and can also append them to a
 * dated text file on external storage. Each public log method falls back to PushManager.appContext
 * and calls dispatchLog, which first stores a fresh ConfigReader in the static configReader.
 * LogLevel.print writes to logcat and, for calls with JSON data, forwards the entry to the server
 * through LogSender when preferences allow. is_enable_log is only ever set to true, so once it is
 * set, every later dispatch with a context tries the file write.
 */
package app.log;

import app.device.NvUtils;
import app.network.ConfigReader;
import app.network.DeviceUtils;
import app.notify.api.PushManager;
import app.prefs.PlainPrefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public abstract class VisitorLogger {

    public static boolean is_enable_log;
    /**
     * Replaced on each dispatch that has a context. getConfig returns null until the first such
     * dispatch, and print checks for that before forwarding.
     */
    public static ConfigReader configReader;

    /**
     * Get configurations to read data
     * @return configration reader to fetch the data for different keys
     */
    public static ConfigReader getConfig(){
        return configReader;
    }

    public static void writeLogFile(Context context, String tag, String log,int bid){
        writeToFile(context, tag, log,bid);
    }

    public static void log(LogLevel level, String tag, String msg, int bidType) {
        dispatchLog(PushManager.appContext, level, tag, msg, bidType, null);
    }

    public static void logWithData(LogLevel level, String tag, String msg, int bidType, JSONObject data) {
        dispatchLog(PushManager.appContext, level, tag, msg, bidType, data);
    }

    public static void logWithContext(Context context, LogLevel level, String tag, String msg, int bidType) {
        // A null context falls back to PushManager's application context. If that is null too,
        // dispatchLog takes its no-context branch.
        if (null == context) context = PushManager.appContext;
        dispatchLog(context, level, tag, msg, bidType, null);
    }

    public static void logWithContextAndData(Context context, LogLevel level, String tag, String msg, int bidType, JSONObject data) {
        if (null == context) context = PushManager.appContext;
        dispatchLog(context, level, tag, msg, bidType, data);
    }

    public static void dispatchLog(Context context, LogLevel level, String tag, String msg, int bidType, JSONObject data) {
        // check context is valid or not
        if (null != context) {
            // read config data
            configReader = new ConfigReader(context);

            int flags;
            try {
                // read current package
                String packageName = new NvUtils(context).packageName();
                // Packages with this name prefix always dispatch, whatever the bidType, and turn
                // on file writing when the write-debug-mode value is "yes".
                if (packageName.startsWith("com.tnpnv_")) {
                    LogLevel.dispatch(level, context, tag, msg, data);

                    if (configReader.getWriteDebugModeLog().equals("yes")) {
                        is_enable_log = true;
                    }
                }
                // for release type
                else if (bidType == 1) {
                    // bidType 1 dispatches unconditionally and never enables file writing.
                    LogLevel.dispatch(level, context, tag, msg, data);
                }
                // for debug type, log response local based on flag
                else if (bidType == 0) { // debug version of apk

                    // bidType 0 dispatches only when the disable-log value is exactly "no" and the
                    // app is built debuggable. Any other value, including null, swaps the message
                    // for a fixed notice, and other bidType values dispatch nothing.
                    if (configReader.getDisableLog() != null && configReader.getDisableLog().equals("no")) {
                        flags = context.getApplicationInfo().flags;
                        if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                            LogLevel.dispatch(level, context, tag, msg, data);
                            if (configReader.getWriteDebugModeLog().equals("yes"))
                                is_enable_log = true;
                        }
                    } else {
                        LogLevel.dispatch(level, context, tag, "Logs are disabled from Manifest File.", data);
                    }
                }

            } catch (Exception e) {
                // If reading the package name or config throws, the original message is still
                // dispatched, so a config failure does not silence logging.
                LogLevel.dispatch(level, context, tag, msg, data);
            }

            // write the log to storage when enabled and permitted
            if (is_enable_log) {
                new PlainPrefs(context);

                // The file copy is written only when the storage permission check returns 0;
                // otherwise it is silently dropped.
                if (DeviceUtils.PermissionChecker.checkWriteStorage(context) == 0){

                    // write logs to on storage based on the Boolean value
                    // Writes on a separate thread. writeToFile is synchronized, so concurrent
                    // writers append one at a time. The bid is read from config when the thread
                    // runs.
                    Thread writeThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            writeLogFile(context, tag, msg, getConfig().getBid());
                        }
                    });

                    writeThread.start();
                }

            }
        } else {
            // No config is read without a context, so print forwards data only if an earlier
            // dispatch stored a ConfigReader.
            LogLevel.dispatch(level, null, tag, msg, data);
        }
    }
    /**
     * In print, ERROR, WARN and WTF go to logcat under one fixed tag with the caller's tag in
     * braces, so tag "NV-L" and message "x" appear as "{NV-L} x".
     */
    public enum  LogLevel {
        ERROR,
        INFO,
        VERBOSE,
        DEBUG,
        WARN,
        WTF;

        /**
         * Distributes input arguments to level's actual print function
         * @param level       - level to dispatch logging to
         * @param message     - message to log
         */
        public static void dispatch(LogLevel level, Context context, String tag, String message, JSONObject data) {
            // Static entry point so the level can be passed as an argument. Each dispatch ends in
            // print on that level.
            level.print(context, tag, message, data);
        }

        /**
         * Passes logs to the system's logging mechanism
         * @param message - message to log
         */
        public final void print(Context context, String tag, String message, JSONObject data) {
            switch (this) {
                case ERROR: {
                    Log.e("EngageKit","{" +tag+"} "+ message);
                    break;
                }
                case VERBOSE: {
                    new StringBuilder().append("{").append(tag).append("} ").append(message);
                    break;
                }
                case INFO: {
                    new StringBuilder().append("{").append(tag).append("} ").append(message);
                    break;
                }
                case WARN: {
                    Log.w("EngageKit","{" +tag+"} "+ message);
                    break;
                }
                case DEBUG: {
                    new StringBuilder().append("{").append(tag).append("} ").append(message);
                    break;
                }
                case WTF: {
                    Log.wtf("EngageKit","{" +tag+"} "+ message);
                    break;
                }
            }

            // Forwarding needs non-null data, a config read by a dispatch with a context, and a
            // disable-log value other than "yes".
            if (null != data && null != getConfig() && (!getConfig().getDisableLog().equals("yes")) ) {
                // Defaults to "0", so with preferences but no stored status nothing is sent. Only
                // a stored "1" forwards the entry.
                String status = "0";
                if (context == null) {
                    // Falls back to the application context so that data logged without a context
                    // can still be forwarded.
                    context = PushManager.appContext;
                }
                SharedPreferences prefs = null;
                if (context != null) {
                    prefs = context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
                }

                if (null != prefs) {

                    if (prefs.contains("IsStopServerLogs")) {
                        status = prefs.getString("IsStopServerLogs", "1");
                    }

                    //Log Sender
                    if (null != status && status.equals("1")){
                        // LogSender puts BrandID, Tag and Message into this same data object
                        // before queuing the upload.
                        LogSender.sendLog(data,tag,message,context);
                    }
                }
            }
        }
    }
    /**
     * Synchronized so lines from several threads don't interleave in the file. Its own failures
     * are only printed, so a failing write starts no further writes.
     */
    public static synchronized void writeToFile(Context context, String TAG, String log,int bid){
        BufferedWriter bufWriter = null;
        try {

            Calendar cal = Calendar.getInstance();
            // The day string and the timestamp come from the same Calendar instant, so an entry
            // always lands in the file named for its own day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String today_date = sdf.format(cal.getTime());
            SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
            String timestamp = timestampFormat.format(cal.getTime());
            String fpath = Environment.getExternalStorageDirectory().toString();
            // Entries go under the external storage root in
            // Android/data/<package>/nv_logs_<bid>/nv_<day>.txt: one folder per bid and one file
            // per day.
            File base_file = new File(fpath, "/Android/data/" + context.getPackageName() + "");

            if (!base_file.exists()){
                // mkdir creates only the last directory, so if a parent is missing it fails and
                // the check below skips writing.
                base_file.mkdir();
            }

            if (base_file.exists()){
                String folder_name = "nv_logs"+"_"+bid;

                File main_file = new File(base_file + "/" + folder_name + "");

                if (!main_file.exists()){
                    main_file.mkdir();
                }

                String file_name = "nv" + "_" + today_date + ".txt";

                File file = new File(main_file + "/" + file_name);

                // An existing file gets a newline before the entry, while a new file starts
                // directly with the entry, so entries stay one per line with no leading blank
                // line.
                if (file.exists()) {
                    if (file.exists()){
                        try {
                            String newLine = "\n"+"["+timestamp +"]"+"  " + TAG + "  :  " + log;
                            // Append mode keeps the day's earlier entries.
                            bufWriter = new BufferedWriter(new FileWriter(file, true));
                            bufWriter.write(newLine);
                            bufWriter.flush();
                            bufWriter.close();
                        } catch (Exception e) {
                            LogLevel.dispatch(LogLevel.ERROR, context, "NV-L", "Unable to read the nv_logsDebug.txt file.", null);
                        }
                    }
                } else {
                    try {
                        file.createNewFile();
                        bufWriter = new BufferedWriter(new FileWriter(file, true));
                        bufWriter.write("["+timestamp+"]"+"  " + TAG + "  :  " + log);
                        bufWriter.close();
                    } catch (IOException e) {
                        LogLevel.dispatch(LogLevel.ERROR, context, "NV-L", "Error1 = " + e, null);
                    }
                }
            }
        } catch (Exception e) {
            LogLevel.dispatch(LogLevel.ERROR, context, "NV-L", "Error2 = " + e, null);
        }
    }
}
