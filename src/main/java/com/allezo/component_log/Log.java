/*
 * Static logging front end: each call builds one message, optionally prints it to logcat and, once
 * init has run, hands it to a LogWriter for file output. Overloads without a tag derive one from
 * the calling class, method and line. A throwable is appended to the message text, so console and
 * file both receive the same combined string. The size and retention setters only reach a writer
 * that already exists. Calls made before init are not kept.
 */
package com.allezo.component_log;

import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class Log {

    /**
     * Defaults to true; when false, messages still go to the file writer if one exists.
     */
    private static final AtomicBoolean consoleLogOpen = new AtomicBoolean(true);

    /**
     * Holds at most one writer, so every file line from the process lands in the first directory
     * given to init.
     */
    private static final AtomicReference<LogWriter> logWriterAtomicReference = new AtomicReference<>();

    /**
     * Only the logcat tag gets this prefix; file lines keep the bare tag.
     */
    private static String PREFIX = "";

    public static void setConsoleLogOpen(boolean consoleLogOpen) {
        Log.consoleLogOpen.set(consoleLogOpen);
    }

    public static void setPrefix(String prefix) {
        Log.PREFIX = prefix;
    }

    /**
     * A second call is ignored once a writer exists, so a different logDir has no effect after the
     * first call.
     */
    public static void init(Context context, File logDir) {
        if (logWriterAtomicReference.get() == null) {
            logWriterAtomicReference.set(new LogWriter(logDir));
        }
    }

    public static void v(String msg) {
        println(android.util.Log.VERBOSE, generateTag(), msg, null);
    }

    public static void v(String tag, String msg) {
        println(android.util.Log.VERBOSE, tag, msg, null);
    }

    public static void d(String msg) {
        println(android.util.Log.DEBUG, generateTag(), msg, null);
    }

    public static void d(String tag, String msg) {
        println(android.util.Log.DEBUG, tag, msg, null);
    }

    public static void i(String msg) {
        println(android.util.Log.INFO, generateTag(), msg, null);
    }

    public static void i(String tag, String msg) {
        println(android.util.Log.INFO, tag, msg, null);
    }

    public static void w(String msg) {
        println(android.util.Log.WARN, generateTag(), msg, null);
    }

    public static void w(String msg, Throwable tr) {
        println(android.util.Log.WARN, generateTag(), msg, tr);
    }

    public static void w(String tag, String msg) {
        println(android.util.Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        println(android.util.Log.WARN, tag, msg, tr);
    }

    public static void e(String msg) {
        println(android.util.Log.ERROR, generateTag(), msg, null);
    }

    public static void e(String msg, Throwable tr) {
        println(android.util.Log.ERROR, generateTag(), msg, tr);
    }

    public static void e(String tag, String msg) {
        println(android.util.Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        println(android.util.Log.ERROR, tag, msg, tr);
    }

    /**
     * For msg "fail" with a throwable, the text becomes "fail.\r\nthrowable : " followed by its
     * trace. Console output uses the tag PREFIX + "->" + tag, while the file gets tag unchanged.
     */
    public static void println(int priority, String tag, String msg, Throwable tr) {
        String tempMsg = msg;
        if (tr != null) {
            tempMsg += ".\r\nthrowable : ";
            tempMsg += getStackTraceString(tr);
        }

        if (consoleLogOpen.get()) {
            android.util.Log.println(priority, PREFIX + "->" + tag, tempMsg);
        }

        LogWriter logWriter = logWriterAtomicReference.get();
        if (logWriter != null) {
            logWriter.write(priority, tag, tempMsg);
        }
    }

    private static String generateTag() {
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String className = caller.getClassName();
        String callerClazzName = className.substring(className.lastIndexOf(".") + 1);
        return String.format("%s.%s(L:%d)", callerClazzName, caller.getMethodName(), caller.getLineNumber());
    }

    public static String getStackTraceString(Throwable tr) {
        if (tr != null) {
            // An UnknownHostException yields only its class name and message, with no stack
            // frames.
            if (tr instanceof UnknownHostException) {
                return tr.toString();
            }
        }
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * INFO and WARN carry a trailing space so they match the five characters of DEBUG and ERROR in
     * file columns. Any unknown priority is reported as DEBUG.
     */
    public static String priorityKey(int priority) {
        switch (priority) {
            case android.util.Log.VERBOSE:
                return "VERBOSE";
            case android.util.Log.INFO:
                return "INFO ";
            case android.util.Log.WARN:
                return "WARN ";
            case android.util.Log.ERROR:
                return "ERROR";
            case android.util.Log.DEBUG:
            default:
                return "DEBUG";
        }
    }

    /**
     * Unknown priorities share the DEBUG colour, in the same way priorityKey maps them to DEBUG.
     */
    public static int priorityColor(int priority) {
        switch (priority) {
            case android.util.Log.VERBOSE:
                return Color.parseColor("#FFFFFF");
            case android.util.Log.INFO:
                return Color.parseColor("#99CC00");
            case android.util.Log.WARN:
                return Color.parseColor("#FFBB33");
            case android.util.Log.ERROR:
                return Color.parseColor("#FF4444");
            case android.util.Log.DEBUG:
            default:
                return Color.parseColor("#33B5E5");
        }
    }

    /**
     * Like the two setters below, this silently does nothing when init has not been called yet.
     */
    public static void setItemMaxSize(long itemMaxSize) {
        LogWriter logWriter = logWriterAtomicReference.get();
        if (logWriter != null) {
            logWriter.setItemMaxSize(itemMaxSize);
        }
    }

    public static void setMaxSize(long maxSize) {
        LogWriter logWriter = logWriterAtomicReference.get();
        if (logWriter != null) {
            logWriter.setMaxSize(maxSize);
        }
    }

    public static void setCacheDays(int cacheDays) {
        LogWriter logWriter = logWriterAtomicReference.get();
        if (logWriter != null) {
            logWriter.setCacheDays(cacheDays);
        }
    }
}
