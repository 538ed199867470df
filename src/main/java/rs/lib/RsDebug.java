/*
 * Sends every log call through write(), which prints to the Android log, appends the line to a
 * rolling logText of at most 8000 characters and then dispatches logSignal with a null event.
 * Several methods are plain aliases at fixed priorities: log and logFormat are info, trace is
 * debug, warn and warning are warn, and error, report, reportError and logException are error.
 */
package rs.lib;

import android.util.Log;

import rs.lib.event.Signal;
import rs.lib.util.RsUtil;

/**
 * The one logger of the app. Nothing here throws; reports are logged as non-fatal errors.
 */
public class RsDebug {
    private static final String TAG = "yo";
    private static final int LOG_TEXT_MAX = 8000;
    private static final Signal logSignal = new Signal();

    public static boolean debug;
    public static boolean beta;
    public static boolean isLenient;
    /**
     * Strict code throws instead of logging.
     */
    public static boolean isStrict;
    public static boolean traceMemory, traceTextures, traceSignals, traceNetwork, traceLocation, traceWidgets;
    /**
     * Recent log lines, for beta diagnostics.
     */
    public static String logText = "";

    public static void log(String message) {
        write(Log.INFO, message);
    }

    public static void log(String tag, String format, Object... args) {
        write(Log.INFO, tag + ": " + format(format, args));
    }

    public static void logFormat(String tag, String format, Object... args) {
        log(tag, format, args);
    }

    public static void trace(String tag, String message) {
        write(Log.DEBUG, tag + ": " + message);
    }

    public static void warn(String message) {
        write(Log.WARN, message);
    }

    public static void warning(String message) {
        write(Log.WARN, message);
    }

    public static void error(String message) {
        write(Log.ERROR, message);
    }

    public static void error(String message, String details) {
        write(Log.ERROR, message + "\n" + details);
    }

    public static void report(String title, String details) {
        write(Log.ERROR, "report: " + title + "\n" + details);
    }

    public static void reportError(String title, String details) {
        report(title, details);
    }

    public static void logException(Throwable e) {
        write(Log.ERROR, RsUtil.stackTraceToString(e));
    }

    public static Signal getLogSignal() {
        return logSignal;
    }

    private static String format(String format, Object... args) {
        // Without arguments the text is passed through untouched, so a literal '%' in a plain
        // message cannot break formatting. A bad pattern also falls back to the raw text.
        if (args == null || args.length == 0) return format;
        try {
            return String.format(format, args);
        } catch (RuntimeException e) {
            return format;
        }
    }

    private static void write(int priority, String message) {
        try {
            // String.valueOf turns a null message into "null" before it reaches Log.println.
            Log.println(priority, TAG, String.valueOf(message));
            synchronized (RsDebug.class) {
                String text = logText + message + "\n";
                // Keeps the newest characters: 7990 stored plus a 20-character line and its
                // newline makes 8011, so the first 11 are dropped.
                logText = text.length() > LOG_TEXT_MAX ? text.substring(text.length() - LOG_TEXT_MAX) : text;
            }
            logSignal.dispatch(null);
        } catch (RuntimeException e) {
            // logging never throws
        }
    }
}
