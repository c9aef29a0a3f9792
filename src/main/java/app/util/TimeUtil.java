/*
 * Formats the current moment as text in three fixed layouts, each with milliseconds and a US
 * locale: local time with no zone, UTC with a literal Z, and local time with its numeric offset.
 * nowTimestamp and transmissionTimestamp only delegate, and every call builds a new formatter.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeUtil {

    /**
     * Local time with milliseconds, e.g. "2023-07-24 09:12:30.125".
     */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    public static String nowTimestamp() {
        return now();
    }

    /**
     * UTC time, e.g. "2023-07-24T02:12:30.125Z".
     */
    public static String timestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public static String transmissionTimestamp() {
        return timestamp();
    }

    /**
     * Local time with its offset, e.g. "2023-07-24T09:12:30.125+0700".
     */
    public static String localTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date());
    }
}
