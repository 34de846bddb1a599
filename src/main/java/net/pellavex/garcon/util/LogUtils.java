/*
 * Thin wrappers over android.util.Log, plus tag building. Because LOGGING_ENABLED is false, LOGD
 * and LOGI write nothing and never run String.format, while LOGW and LOGE always log. Tags get an
 * "http_" prefix and are cut to fit within 23 characters.
 */
package net.pellavex.garcon.util;

import android.util.Log;

@SuppressWarnings("unused")
public class LogUtils
{
    private static final String LOG_PREFIX = "http_";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private static final boolean LOGGING_ENABLED = false;

    /**
     * Names longer than 18 characters are cut to their first 17. For example, a 20-character name
     * yields "http_" plus 17 characters, 22 in all, while "FCMService" becomes "http_FCMService".
     */
    private static String makeLogTag(String str)
    {
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH)
        {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }
        return LOG_PREFIX + str;
    }

    public static String makeLogTag(Class cls)
    {
        return makeLogTag(cls.getSimpleName());
    }

    private LogUtils()
    {}

    public static void LOGD(String tag, String msg)
    {
        if (LOGGING_ENABLED) Log.d(tag, msg);
    }

    public static void LOGD(String tag, String format, Object... args)
    {
        if (LOGGING_ENABLED) Log.d(tag, String.format(format, args));
    }

    public static void LOGI(String tag, String msg)
    {
        if (LOGGING_ENABLED) Log.i(tag, msg);
    }

    public static void LOGW(String tag, String msg)
    {
        Log.w(tag, msg);
    }

    public static void LOGW(String tag, String msg, Throwable t)
    {
        Log.w(tag, msg, t);
    }

    public static void LOGE(String tag, String msg)
    {
        Log.e(tag, msg);
    }

    public static void LOGE(String tag, String msg, Throwable t)
    {
        Log.e(tag, msg, t);
    }
}
