/*
 * Writes log lines to one file per day on a dedicated HandlerThread. write formats the line on the
 * caller's thread and posts it as a message. InternalCallback, on the background thread, first
 * drops the current file if it has reached itemMaxSize. It then switches to a new dated file when
 * none is open or the day has changed, pruning files by age and total size at that point. Each
 * line opens the file, appends and closes it. stop ends the thread and drops pending lines.
 */
package com.allezo.component_log;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class LogWriter {

    private static final String SPACE = "  ";
    /**
     * Shared by all instances and used from caller threads, so write formats with it only inside a
     * lock on this object.
     */
    private static final SimpleDateFormat LOG_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

    /**
     * Used on the handler thread, both to name files and to recognise today's file.
     */
    final SimpleDateFormat LOG_FILE_TIME_FORMAT = new SimpleDateFormat("yyyy_MM_dd");

    private final File logDir;

    /**
     * Defaults: keep 7 days, 20 MiB (20,971,520 bytes) per file, and 100 MiB (104,857,600 bytes)
     * overall.
     */
    private int cacheDays = 7;
    private long itemMaxSize = 1024 * 1024 * 20;
    private long maxSize = 1024 * 1024 * 100;

    private final InternalCallback internalCallback;
    private final HandlerThread handlerThread;
    private final Handler handler;

    /**
     * Each setter also logs through Log.d, which queues one more line into this same writer. The
     * new value is read by the handler thread on its next check.
     */
    public void setItemMaxSize(long itemMaxSize) {
        this.itemMaxSize = itemMaxSize;
        Log.d("setItemMaxSize : " + itemMaxSize);
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
        Log.d("setMaxSize : " + maxSize);
    }

    public void setCacheDays(int cacheDays) {
        this.cacheDays = cacheDays;
        Log.d("setCacheDays : " + cacheDays);
    }

    /**
     * Runs on the handler thread and keeps the current file in logFile between messages.
     */
    class InternalCallback implements Handler.Callback {

        private File logFile = null;
        private RandomAccessFile randomAccessFile;

        @Override
        public boolean handleMessage(Message message) {
            if (message.obj != null) {
                // Runs before the date check; if it deletes the file, logFile becomes null and
                // newFile creates a fresh file under the same day's name.
                checkItemMaxSize();
                Calendar calendar = Calendar.getInstance();

                if (logFile == null || !isTodayFile(logFile, calendar)) {
                    newFile(calendar);
                }

                if (logFile != null) {
                    try {
                        // Reopened for every line and closed in finally, so no handle stays open
                        // between messages; seeking to the length makes the write an append.
                        randomAccessFile = new RandomAccessFile(logFile, "rw");
                        randomAccessFile.seek(randomAccessFile.length());
                        randomAccessFile.write(message.obj.toString().getBytes("utf-8"));
                        randomAccessFile.write("\r\n".getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        accessFileClose();
                    }
                }
            }

            return true;
        }

        /**
         * Pruning happens only here, when the open file changes: on the first line after start,
         * when the day changes, or after a size deletion.
         */
        public void newFile(Calendar calendar) {
            //    检查日志有效期
            checkCacheDays(calendar);
            //    检查总体大小
            checkMaxSize();

            logFile = new File(logDir, LOG_FILE_TIME_FORMAT.format(calendar.getTime()));
            if (!logFile.exists()) {
                try {
                    if (logFile.createNewFile()) {
                        Log.d("createNewFile : " + logFile.getAbsolutePath());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("logFile.createNewFile()", e);
                }
            }
        }

        public void accessFileClose() {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                randomAccessFile = null;
            }
        }

        //    删除超过cacheDays的有效期
        private void checkCacheDays(Calendar calendar) {
            File[] logFiles = logDir.listFiles();

            if (logFiles != null && logFiles.length > 0) {
                //    降序排序
                Arrays.sort(logFiles, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));

                int year = calendar.get(Calendar.YEAR);
                int day = calendar.get(Calendar.DAY_OF_YEAR);

                // A clone is used so the caller's calendar is not moved by setTimeInMillis.
                Calendar tempCalendar = (Calendar) calendar.clone();
                for (File file : logFiles) {
                    tempCalendar.setTimeInMillis(file.lastModified());
                    // Age is taken from the last-modified time, not the file name. Files more than
                    // one year back, or dated in a later year, are deleted. For a previous-year
                    // file the days of that year are added: with today as day 3 and a file from
                    // day 362 of a 365-day year, 3 + 365 - 362 = 6, which is not above 7, so it is
                    // kept.
                    int years = year - tempCalendar.get(Calendar.YEAR);
                    //    如果早于去年或晚于今年
                    if (years != 0 && years != 1) {
                        Log.d("tempCalendar.get(Calendar.YEAR) != year delete " + file.getAbsolutePath());
                        file.delete();
                        continue;
                    }

                    //    如果相差天数超过cacheDays, 去年的文件加上去年的天数
                    if (day + years * tempCalendar.getActualMaximum(Calendar.DAY_OF_YEAR)
                            - tempCalendar.get(Calendar.DAY_OF_YEAR) > cacheDays) {
                        Log.d("> cacheDays : " + cacheDays + " delete " + file.getAbsolutePath());
                        file.delete();
                        continue;
                    }
                }
            }
        }

        //    删除大于itemMaxSize的文件
        private void checkItemMaxSize() {
            // Reaching the limit exactly also deletes the file, and all of that day's lines so far
            // are lost.
            if (logFile != null && logFile.length() >= itemMaxSize) {
                Log.d("logFile.length() >= itemMaxSize : " + itemMaxSize + " delete " + logFile.getAbsolutePath());
                logFile.delete();
                logFile = null;
            }
        }

        //    删除大于maxSize的总体文件
        private void checkMaxSize() {
            long sum = 0;
            File[] logFiles = logDir.listFiles();

            if (logFiles != null && logFiles.length > 0) {
                //    降序排序
                Arrays.sort(logFiles, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));

                // Files are walked newest first, and one is kept only while the running sum stays
                // below maxSize. With maxSize 100 and files of 60, 50 and 30, the 60 is kept, 60 +
                // 50 = 110 deletes the 50, and 60 + 30 = 90 keeps the 30.
                for (File file : logFiles) {
                    //    如果len超过max, 删除后续文件
                    if ((sum + file.length()) >= maxSize) {
                        Log.d(">= maxSize : " + maxSize + " delete " + file.getAbsolutePath());
                        file.delete();
                    } else {
                        sum += file.length();
                    }
                }
            }
        }
    }

    public LogWriter(File logDir) {
        this.logDir = logDir;
        this.internalCallback = new InternalCallback();
        this.handlerThread = new HandlerThread(logDir.getName());
        // The thread must be started before getLooper, which waits for the thread's looper to
        // exist.
        this.handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper(), internalCallback);
    }

    /**
     * The timestamp is taken when the caller logs, not when the line reaches disk. The line is
     * time, priority key, tag and message, joined by two spaces.
     */
    void write(int priority, String tag, String msg) {
        StringBuilder builder = new StringBuilder();
        synchronized (LOG_TIME_FORMAT) {
            builder.append(LOG_TIME_FORMAT.format(new Date()));
        }
        builder.append(SPACE);
        builder.append(Log.priorityKey(priority));
        builder.append(SPACE);
        builder.append(tag);
        builder.append(SPACE);
        builder.append(msg);
        String data = builder.toString();
        Message message = handler.obtainMessage(-1, data);
        handler.sendMessage(message);
    }

    /**
     * A name that does not parse with the file-name pattern counts as not today, after its stack
     * trace is printed.
     */
    boolean isTodayFile(File file, Calendar calendar) {
        String name = file.getName();
        try {
            Date date = LOG_FILE_TIME_FORMAT.parse(name);
            Calendar tempCalendar = Calendar.getInstance();
            tempCalendar.setTime(date);
            return tempCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                    && tempCalendar.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Lines still queued when quit runs are removed and never written; the close runs on the
     * caller's thread.
     */
    public void stop() {
        handlerThread.quit();
        handler.removeCallbacksAndMessages(null);
        internalCallback.accessFileClose();
    }
}
