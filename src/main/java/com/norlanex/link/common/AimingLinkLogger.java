/*
 * Static, process-wide logging gate. The error, info and warn calls write to Android's Log and
 * then pass the tag and message to every registered LogListener, but only while debugEnabled is
 * set; otherwise each call does nothing. The listener set and the flag are shared static state, so
 * toggling or registering anywhere affects all callers.
 */
package com.norlanex.link.common;

import android.util.Log;

import com.norlanex.link.logging.LogListener;

import java.util.HashSet;

public class AimingLinkLogger
{
    /**
     * Set semantics mean a listener registered twice (by equals) still gets each message once.
     */
    private static final HashSet<LogListener> listeners = new HashSet<>();
    private static       boolean              debugEnabled = false;

    private static StackTraceElement callerStackTraceElement()
    {
        // Index 0 is this method and index 1 is logMethodName, so index 2 is whoever called
        // logMethodName. Calling this from any other method would report a different frame.
        return new Throwable().getStackTrace()[2];
    }

    private static void dispatchToListeners(String tag, String message)
    {
        for(LogListener logListener : listeners)
        {
            logListener.onLog(tag, message);
        }
    }

    public static void error(String tag, String template)
    {
        if(debugEnabled)
        {
            Log.e(tag, template);
            dispatchToListeners(tag, template);
        }
    }

    public static void error(String tag, String message, Throwable throwable)
    {
        if(debugEnabled)
        {
            Log.e(tag, message, throwable);
            // Listeners get only the message; the throwable goes to Log.e alone.
            dispatchToListeners(tag, message);
        }
    }

    public static void info(String tag, String message)
    {
        if(debugEnabled)
        {
            Log.i(tag, message);
            dispatchToListeners(tag, message);
        }
    }

    public static boolean isDebugEnabled()
    {
        return debugEnabled;
    }

    public static void logMethodName()
    {
        StackTraceElement stackTraceElement = callerStackTraceElement();
        info("LinkLib", "===> " + stackTraceElement.getClassName() + "::" + stackTraceElement.getMethodName());
    }

    public static void registerLogListener(LogListener logListener)
    {
        listeners.add(logListener);
    }

    public static void setDebugEnabled(boolean enabled)
    {
        debugEnabled = enabled;
    }

    public static void unregisterLogListener(LogListener logListener)
    {
        listeners.remove(logListener);
    }

    public static void warn(String tag, String message)
    {
        if(debugEnabled)
        {
            Log.w(tag, message);
            dispatchToListeners(tag, message);
        }
    }
}
