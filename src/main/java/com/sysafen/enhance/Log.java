package com.sysafen.enhance;

/**
 * Logging for the adapters, onto android.util.Log.
 */
public class Log
{
    public static void e(String tag, String msg, Throwable tr)
    {
        android.util.Log.e(tag, msg, tr);
    }
}
