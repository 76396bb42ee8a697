/*
 * Wraps the platform logger in static methods, each forwarding its arguments to the platform
 * method of the same name and returning that result when LOG is true. There is no mutable state,
 * so calls are independent and need no order. Because LOG is a compile-time constant, changing it
 * means rebuilding.
 */
package com.raltavik.toiletrush.utilities;

/**
 * Mirrors android.util.Log, with every call gated by LOG.
 */
public class Log {

    /**
     * The level values equal the platform ones, so they can be passed straight to println and
     * isLoggable.
     */
    public static final int VERBOSE = android.util.Log.VERBOSE;//2
    /**
     * Levels rise with severity, so a test such as level >= WARN picks WARN (5), ERROR (6) and
     * ASSERT (7).
     */
    public static final int DEBUG = android.util.Log.DEBUG;//3
    public static final int INFO = android.util.Log.INFO;//4
    public static final int WARN = android.util.Log.WARN;//5
    public static final int ERROR = android.util.Log.ERROR;//6
    public static final int ASSERT = android.util.Log.ASSERT;//7

    /**
     * When false, every logging call returns -1 without logging, getStackTraceString returns null
     * and isLoggable returns false.
     */
    private static final boolean LOG = true;

    /**
     * On the enabled path the return value is whatever the platform call gives. The -1 comes only
     * from the disabled path.
     */
    public static int d(final String tag, final String msg) { return LOG ? android.util.Log.d(tag, msg) : -1; }

    public static int d(final String tag, final String msg, final Throwable tr) { return LOG ? android.util.Log.d(tag, msg, tr) : -1; }

    public static int e(final String tag, final String msg) { return LOG ? android.util.Log.e(tag, msg) : -1; }

    public static int e(final String tag, final String msg, final Throwable tr) { return LOG ? android.util.Log.e(tag, msg, tr) : -1; }

    /**
     * When LOG is false this returns null, so a caller that appends it to a message gets the text
     * null.
     */
    public static String getStackTraceString(final Throwable tr) { return LOG ? android.util.Log.getStackTraceString(tr) : null; }

    public static int i(final String tag, final String msg) { return LOG ? android.util.Log.i(tag, msg) : -1; }

    public static int i(final String tag, final String msg, final Throwable tr) { return LOG ? android.util.Log.i(tag, msg, tr) : -1; }

    /**
     * The && short-circuits, so the platform check is never called while LOG is false.
     */
    public static boolean isLoggable(final String tag, final int level) { return LOG && android.util.Log.isLoggable(tag, level); }

    /**
     * Pass one of the level constants as the priority, for example WARN (5).
     */
    public static int println(final int priority, final String tag, final String msg) { return LOG ? android.util.Log.println(priority, tag, msg) : -1; }

    public static int v(final String tag, final String msg) { return LOG ? android.util.Log.v(tag, msg) : -1; }

    public static int v(final String tag, final String msg, final Throwable tr) { return LOG ? android.util.Log.v(tag, msg, tr) : -1; }

    /**
     * This overload logs only the throwable, with no message text.
     */
    public static int w(final String tag, final Throwable tr) { return LOG ? android.util.Log.w(tag, tr) : -1; }

    public static int w(final String tag, final String msg) { return LOG ? android.util.Log.w(tag, msg) : -1; }

    public static int w(final String tag, final String msg, final Throwable tr) { return LOG ? android.util.Log.w(tag, msg, tr) : -1; }

    public static int wtf(final String tag, final Throwable tr) { return LOG ? android.util.Log.wtf(tag, tr) : -1; }

    public static int wtf(final String tag, final String msg) { return LOG ? android.util.Log.wtf(tag, msg) : -1; }

    /**
     * Any new wrapper should keep the same ternary shape and return -1, null or false when
     * disabled, to match the others.
     */
    public static int wtf(final String tag, final String msg, final Throwable tr) { return LOG ? android.util.Log.wtf(tag, msg, tr) : -1; }
}
