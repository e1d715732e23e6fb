package com.briritia.utils;

/**
 * Dieses Klasse bildet einen Wrapper um die Android Logging Funktionen.
 * Meldungen werden nur ausgegeben, wenn ihre Stufe mindestens der
 * eingestellten Log-Level entspricht.
 * 
 * @see android.util.Log
 *
 */
public class Log {

    /**
     * Used as the tag when a format string fails, separate from the caller's tag.
     */
    public static final String FrameworkName = "BririTiaUtils";

    /**
     * In diese Variable wird die Log-Level gespeichert. Per Default ist sie auf WARN gesetzt
     */
    private static int logLevel = android.util.Log.WARN;

    /**
     * Setzt neue Log-Level der Anwendung
     * 
     * Die Werte der Konstanten sind wie folgt:
     * {@code android.util.Log.ERROR} = 6
     * /r/n {@code android.util.Log.VERBOSE} = 2
     * /r/n {@code android.util.Log.DEBUG} = 3
     * /r/n {@code android.util.Log.INFO} = 4
     * /r/n {@code android.util.Log.WARN} = 5
     * 
     * @param level die neue Log-Level-Konstante
     * @see android.util {@link android.util.Log}
     */
    public static void setLogLevel(int level) {
        // The level is not range-checked. A value above ERROR (6), such as 7, silences every
        // method here. A value below VERBOSE (2) lets everything through.
        logLevel = level;
    }

    /**
     * Send a VERBOSE log message.
     * 
     * @param tag Log Tag
     * @param format Die Formatstring fuer die Nachricht
     * @param args Argumente fuer {@link String#format(String, Object...)}
     * @return the number of bytes written, or 0 if the message was not logged.
     */
    public static int v(String tag, String format, Object... args) {
        // A message is logged only when the set level is at or below the message's own level. For
        // example, with level INFO (4) the methods i, w and e log, while v (2) and d (3) return 0.
        // The arguments are not formatted when the message is skipped.
        return (Log.logLevel <= android.util.Log.VERBOSE) ? android.util.Log.v(tag, format(format, args)) : 0;
    }

    /**
     * Send a VERBOSE log message and log the exception.
     * 
     * @param tag Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int v(String tag, String msg, Throwable tr) {
        // Java picks this fixed-arity overload over the varargs one for v(tag, msg, throwable). In
        // that case msg is logged as-is, and a '%' in it is not treated as a format specifier.
        return (Log.logLevel <= android.util.Log.VERBOSE) ? android.util.Log.v(tag, msg, tr) : 0;
    }

    /**
     * Send a VERBOSE log message and log the exception.
     */
    public static int v(String tag, String format, Throwable tr, Object... args) {
        // The Throwable must come before the format arguments. Otherwise the call matches
        // v(String, String, Object...) and the exception becomes just a format argument.
        return (Log.logLevel <= android.util.Log.VERBOSE) ? android.util.Log.v(tag, format(format, args), tr) : 0;
    }

    /**
     * Send a DEBUG log message.
     * 
     * @param tag Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param format The message you would like logged.
     * @param args Arguments for {@link String#format(String, Object...)}
     * @return the number of bytes written, or 0 if the message was not logged.
     */
    public static int d(String tag, String format, Object... args) {
        return (Log.logLevel <= android.util.Log.DEBUG) ? android.util.Log.d(tag, format(format, args)) : 0;
    }

    /**
     * Send a DEBUG log message and log the exception.
     * 
     * @param tag Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int d(String tag, String msg, Throwable tr) {
        return (Log.logLevel <= android.util.Log.DEBUG) ? android.util.Log.d(tag, msg, tr) : 0;
    }

    /**
     * Send a DEBUG log message and log the exception.
     */
    public static int d(String tag, String format, Throwable tr, Object... args) {
        return (Log.logLevel <= android.util.Log.DEBUG) ? android.util.Log.d(tag, format(format, args), tr) : 0;
    }

    /**
     * Send a WARN log message.
     * 
     * @param tag Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param format The message you would like logged.
     * @param args Arguments for {@link String#format(String, Object...)}
     * @return the number of bytes written, or 0 if the message was not logged.
     */
    public static int w(String tag, String format, Object... args) {
        return (Log.logLevel <= android.util.Log.WARN) ? android.util.Log.w(tag, format(format, args)) : 0;
    }

    /**
     * Send a WARN log message and log the exception.
     * 
     * @param tag Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int w(String tag, String msg, Throwable tr) {
        return (Log.logLevel <= android.util.Log.WARN) ? android.util.Log.w(tag, msg, tr) : 0;
    }

    /**
     * Send a WARN log message and log the exception.
     */
    public static int w(String tag, String format, Throwable tr, Object... args) {
        return (Log.logLevel <= android.util.Log.WARN) ? android.util.Log.w(tag, format(format, args), tr) : 0;
    }

    /**
     * Send an INFO log message.
     * 
     * @param tag Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param format The message you would like logged.
     * @param args Arguments for {@link String#format(String, Object...)}
     * @return the number of bytes written, or 0 if the message was not logged.
     */
    public static int i(String tag, String format, Object... args) {
        return (Log.logLevel <= android.util.Log.INFO) ? android.util.Log.i(tag, format(format, args)) : 0;
    }

    /**
     * Send an INFO log message and log the exception.
     * 
     * @param tag Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int i(String tag, String msg, Throwable tr) {
        return (Log.logLevel <= android.util.Log.INFO) ? android.util.Log.i(tag, msg, tr) : 0;
    }

    /**
     * Send an INFO log message and log the exception.
     */
    public static int i(String tag, String format, Throwable tr, Object... args) {
        return (Log.logLevel <= android.util.Log.INFO) ? android.util.Log.i(tag, format(format, args), tr) : 0;
    }

    /**
     * Send an ERROR log message.
     * 
     * @param tag Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param format The message you would like logged.
     * @param args Arguments for {@link String#format(String, Object...)}
     * @return the number of bytes written, or 0 if the message was not logged.
     */
    public static int e(String tag, String format, Object... args) {
        return (Log.logLevel <= android.util.Log.ERROR) ? android.util.Log.e(tag, format(format, args)) : 0;
    }

    /**
     * Send an ERROR log message and log the exception.
     * 
     * @param tag Used to identify the source of a log message. It usually
     *            identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int e(String tag, String msg, Throwable tr) {
        return (Log.logLevel <= android.util.Log.ERROR) ? android.util.Log.e(tag, msg, tr) : 0;
    }

    /**
     * Send an ERROR log message and log the exception.
     */
    public static int e(String tag, String format, Throwable tr, Object... args) {
        return (Log.logLevel <= android.util.Log.ERROR) ? android.util.Log.e(tag, format(format, args), tr) : 0;
    }

    /**
     * @param format      Die Formatstring fuer die Nachricht
     * @param args        Argumente fuer {@link String#format(String, Object...)}
     * @return            Der von {@code format} generierte String, bei einem Formatfehler ein leerer String
     */
    private static String format(String format, Object... args) {
        // temp keeps the null-replaced format, so the error log in the catch block can show the
        // format that failed.
        String temp = format;
        try {
            // A null format becomes an empty string, so a null message is logged as empty instead
            // of throwing.
            temp = String.format((temp = ((temp == null) ? "" : temp)), args);
        } catch (RuntimeException ex) {
            // This goes straight to android.util.Log, so format errors are reported whatever the
            // current log level is.
            android.util.Log.e(FrameworkName, String.format("format error. reason=%s, format=%s", ex.getMessage(), temp));
            // String.format with an empty pattern returns an empty string, so a failed format is
            // logged as an empty message.
            temp = String.format("", temp);
        }
        return temp;
    }
}
