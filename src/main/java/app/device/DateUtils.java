package app.device;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.log.VisitorLogger;

/**
 * The type Date utils.
 */
public class DateUtils {
    public Context context;

    /**
     * Instantiates a new Date utils.
     *
     * @param context the context
     */
    public DateUtils(Context context) {
        this.context = context;
    }

    /**
     * Returns the first known pattern that parses the given string, or a fallback pattern.
     */
    public static String detectDateFormat(final String dateString) {
        // Order matters: the first pattern that parses wins. Parse may stop before the end of the
        // string, so a string with extra trailing text can match an earlier, shorter pattern. A
        // null string throws NullPointerException, which is not caught here.
        String dateTimeFormat = "dd-MMM-hh:mm aaa";
        final DateFormat df1 = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);
        try {
            df1.parse(dateString);
            return dateTimeFormat;
        } catch (final ParseException e) {
            dateTimeFormat = "MM-dd HH:mm";
            final DateFormat df2 = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);
            try {
                df2.parse(dateString);
                return dateTimeFormat;
            } catch (final ParseException e2) {
                dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
                final DateFormat df3 = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);
                try {
                    df3.parse(dateString);
                    return dateTimeFormat;
                } catch (final ParseException e3) {
                    dateTimeFormat = "MM-dd-yyyy h:mm a";
                    final DateFormat df4 = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);
                    try {
                        df4.parse(dateString);
                        return dateTimeFormat;
                    } catch (final ParseException e4) {
                        dateTimeFormat = "E, d MMM yyyy HH:mm:ss";
                        final DateFormat df5 = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);
                        try {
                            df5.parse(dateString);
                            return dateTimeFormat;
                        } catch (final ParseException e5) {
                            dateTimeFormat = "MMM d, h:mm a";
                            final DateFormat df6 = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);
                            try {
                                df6.parse(dateString);
                                return dateTimeFormat;
                            } catch (final ParseException e6) {
                                dateTimeFormat = "dd/MM/yyyy h:mm a";
                                final DateFormat df7 = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);
                                try {
                                    df7.parse(dateString);
                                    return dateTimeFormat;
                                } catch (final ParseException e7) {
                                    dateTimeFormat = "MM-dd-yyyy HH:mm";
                                    final DateFormat df8 = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);
                                    try {
                                        df8.parse(dateString);
                                        return dateTimeFormat;
                                    } catch (final ParseException e8) {
                                        dateTimeFormat = "dd-MMM-yyyy hh:mm aaa";
                                        final DateFormat df9 = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);
                                        try {
                                            df9.parse(dateString);
                                            return dateTimeFormat;
                                        } catch (final ParseException e9) {
                                            // Reached when no pattern parses; this pattern is
                                            // returned without being tried.
                                            dateTimeFormat = "dd-MMM-HH:mm aaa";
                                            return dateTimeFormat;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Diff millis long.
     *
     * @param date1 the date 1
     * @param date2 the date 2
     * @return the long
     */
    public static long diffMillis(Date date1, Date date2) {
        // Positive when date1 is later than date2; a null date throws NullPointerException.
        return date1.getTime() - date2.getTime();
    }

    /**
     * Parse date date.
     *
     * @param value   the date text
     * @param pattern the date pattern
     * @return the date
     */
    public static Date parseDate(String value, String pattern) {
        Date d = null;
        try {
            // Null or empty input returns null without logging; a parse failure also returns null,
            // after logging.
            if (value != null && !value.isEmpty()) {
                d = new SimpleDateFormat(pattern, Locale.ENGLISH).parse(value);
            }
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-DU", "Error1 = " + e, 1);
        }
        return d;
    }

    /**
     * Format unix time string.
     *
     * @param utcLong the utc long
     * @return the string
     */
    public static String formatUnixTime(String utcLong) {
        String dateString = "";
        try {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            // Input is Unix seconds, scaled to milliseconds; non-numeric input is logged and
            // yields an empty string.
            calendar.setTimeInMillis(Long.parseLong(utcLong) * 1000);
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            // The offset is already added above, so the shifted instant is printed as UTC to give
            // the local wall-clock time.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateString = sdf.format(calendar.getTime());
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-DU", "Error3 = " + e, 0);
        }
        return dateString;
    }

    /**
     * Parse now date.
     *
     * @param pattern the date pattern
     * @return the date
     */
    public static Date parseNow(String pattern) {
        Date d = null;
        try {
            Calendar c = Calendar.getInstance();
            DateFormat formatter = new SimpleDateFormat(pattern, Locale.ENGLISH);
            String dateString = formatter.format(c.getTime());
            // Formatting then parsing drops whatever the pattern leaves out, so "yyyy-MM-dd"
            // yields midnight of today.
            d = formatter.parse(dateString);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-DU", "Error2 = " + e, 1);
        }
        return d;
    }

    /**
     * Format now string.
     *
     * @param pattern the date pattern
     * @return the string
     */
    public static String formatNow(String pattern) {
        String d = null;
        try {
            // An invalid or null pattern is caught, and the method returns null.
            d = new SimpleDateFormat(pattern, Locale.ENGLISH).format(Calendar.getInstance().getTime());
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-DU", "Error6 = " + e, 1);
        }
        return d;
    }

    /**
     * Format duration String.
     *
     * @param date1 the date 1
     * @param date2 the date 2
     * @return elapsed time string
     */
    public static String formatDuration(Date date1, Date date2) {
        // Note the argument order: this is the time elapsed from date1 to date2. Sub-second
        // milliseconds are dropped, so 90061500 ms gives "1d:1h:1m:1s". If date2 is earlier, every
        // part comes out negative.
        long input_date = diffMillis(date2, date1);

        long dSeconds = TimeUnit.MILLISECONDS.toSeconds(input_date);
        long seconds = dSeconds % 60;
        long totalMinutes = dSeconds / 60;
        long minutes = totalMinutes % 60;
        long totalHours = totalMinutes / 60;
        long hours = totalHours % 24;
        long days = (totalHours / 24);

        String d = days + "d:" + hours + "h:" + minutes + "m:" + seconds + "s";
        return d;
    }

    /**
     * Format now plus hours string.
     *
     * @param hours the hours
     * @return the string
     */
    public static String formatNowPlusHours(String hours) {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        DateFormat formatter = new SimpleDateFormat(pattern, Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        if (hours != null && !hours.isEmpty()) {
            // A non-numeric value throws NumberFormatException to the caller; a negative value
            // moves the time back, rolling over days as needed.
            int i = Integer.parseInt(hours);
            cal.add(Calendar.HOUR_OF_DAY, i);
        }
        return formatter.format(cal.getTime());
    }

    /**
     * Add minutes date.
     *
     * @param min      the min
     * @param start    the start date
     * @return the date
     */
    public static Date addMinutes(int min, Date start) {
        Date d = null;
        // A null date gives null.
        if (start != null) {
            long startMillis = start.getTime();
            // The product is computed in int, so results hold only for min within plus or minus
            // 35791 (about 24.8 days); larger values wrap.
            d = new Date(startMillis + ((min * 60000)));
        }
        return d;
    }

    /**
     * Log elapsed days long.
     *
     * @param date1 the date 1
     * @param date2 the date 2
     * @return the long
     */
    public static long logElapsedDays(Date date1, Date date2) {
        // Same breakdown as formatDuration, but only whole days are returned; the full text goes
        // only to the debug log.
        long diff = TimeUnit.MILLISECONDS.toSeconds(diffMillis(date2, date1));
        long seconds = diff % 60;
        long totalMinutes = diff / 60;
        long minutes = totalMinutes % 60;
        long totalHours = totalMinutes / 60;
        long hours = totalHours % 24;
        long days = (totalHours / 24);
        String dif = days + "d:" + hours + "h:" + minutes + "m:" + seconds + "s";
        VisitorLogger.log(VisitorLogger.LogLevel.DEBUG,"NV-DU", dif, 0);
        return days;
    }

    public long getReferrerClickTime() {
        long clickTime = 0;
        try {
            // The referrer click time in Unix seconds; any failure is logged and reported as 0.
            InstallReferrer referrer = new InstallReferrer(context);
            String referrerData = referrer.getReferrerData();
            clickTime = referrer.getReferrerClickTime(referrerData);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-DU", "Error5 = " + e, 0);
        }
        return clickTime;
    }

    public long getInstallTime() {
        long installTime = 0;
        try {
            // The app install time in Unix seconds; as above, any failure yields 0.
            InstallReferrer referrer = new InstallReferrer(context);
            String referrerData = referrer.getReferrerData();
            installTime = referrer.getInstallTime(referrerData);
        } catch (Exception e) {
            VisitorLogger.log(VisitorLogger.LogLevel.ERROR,"NV-DU", "Error4 = " + e, 0);
        }
        return installTime;
    }
}
