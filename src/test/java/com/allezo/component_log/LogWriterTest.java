/*
 * Tests LogWriter directly on fresh temporary folders. Creating a new file deletes logs older than
 * the cache days and then the oldest files past the total size. After stop, the writer's thread
 * ends and no more lines are written. isTodayFile accepts only a name for the same calendar day.
 * The file checks reuse LogTest's polling and file-name helpers.
 */
package com.allezo.component_log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LogWriterTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fills the file with zero bytes and backdates it. The assertion makes sure the backdating
     * worked, since every age check depends on it.
     */
    private File plant(File dir, String name, int size, long lastModified) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        assertTrue(file.setLastModified(lastModified));
        return file;
    }

    @Test
    public void newFileDeletesExpiredFilesAndTheOldestPastTheTotalSize() throws Exception {
        long now = System.currentTimeMillis();
        File dir = folder.newFolder();
        // Worked case: the two 10-byte files are past 7 days and go. The three 400-byte files
        // total 1200, which exceeds 1000, so the oldest goes and 800 bytes remain.
        File newest = plant(dir, "newest", 400, now - 1000);
        File middle = plant(dir, "middle", 400, now - 2000);
        File oldest = plant(dir, "oldest", 400, now - 3000);
        File expired = plant(dir, "expired", 10, now - 10 * DAY);
        File lastYear = plant(dir, "lastYear", 10, now - 365 * DAY);
        LogWriter writer = new LogWriter(dir);
        writer.setCacheDays(7);
        writer.setMaxSize(1000);
        writer.write(android.util.Log.INFO, "tag", "limits");
        // Waiting for the line ensures today's file exists and its cleanup has run before the
        // checks.
        LogTest.awaitContent(LogTest.todayFile(dir), "limits");
        writer.stop();
        assertTrue(newest.exists());
        assertTrue(middle.exists());
        assertFalse(oldest.exists());
        assertFalse(expired.exists());
        assertFalse(lastYear.exists());

        File januaryDir = folder.newFolder();
        Calendar january = Calendar.getInstance();
        // The calendar is placed early in January, so files 5 and 10 days older fall in the
        // previous year. Expiry must count elapsed days across that year boundary.
        january.set(2026, Calendar.JANUARY, 3, 12, 0, 0);
        File december = plant(januaryDir, "december", 10, january.getTimeInMillis() - 5 * DAY);
        File expiredDecember = plant(januaryDir, "expiredDecember", 10, january.getTimeInMillis() - 10 * DAY);
        LogWriter januaryWriter = new LogWriter(januaryDir);
        januaryWriter.setCacheDays(7);
        // The private callback is reached by reflection so newFile can run with the fixed calendar
        // instead of the current date.
        Field callback = LogWriter.class.getDeclaredField("internalCallback");
        callback.setAccessible(true);
        ((LogWriter.InternalCallback) callback.get(januaryWriter)).newFile(january);
        januaryWriter.stop();
        assertTrue(december.exists());
        assertFalse(expiredDecember.exists());
    }

    @Test
    public void stoppedWriterWritesNothingMore() throws Exception {
        File dir = folder.newFolder();
        LogWriter writer = new LogWriter(dir);
        writer.write(android.util.Log.INFO, "tag", "before stop");
        String before = LogTest.awaitContent(LogTest.todayFile(dir), "before stop");
        writer.stop();
        // The writer's thread is named after its folder. It must end within ten seconds of stop.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(dir.getName())) {
                thread.join(10_000);
                assertFalse(thread.isAlive());
            }
        }
        writer.write(android.util.Log.INFO, "tag", "after stop");
        // The line written after stop must leave the file content exactly as it was before.
        assertEquals(before, LogTest.awaitContent(LogTest.todayFile(dir), "before stop"));
    }

    @Test
    public void onlyAFileNamedForTheSameDayIsToday() throws Exception {
        LogWriter writer = new LogWriter(folder.newFolder());
        Calendar today = Calendar.getInstance();
        // The name uses the writer's own format, so it matches today.
        String name = writer.LOG_FILE_TIME_FORMAT.format(today.getTime());
        assertTrue(writer.isTodayFile(new File(name), today));
        assertFalse(writer.isTodayFile(new File("not a date"), today));
        Calendar lastYear = (Calendar) today.clone();
        lastYear.add(Calendar.YEAR, -1);
        // The same month and day a year earlier is rejected, so the year is part of the check.
        assertFalse(writer.isTodayFile(new File(writer.LOG_FILE_TIME_FORMAT.format(lastYear.getTime())), today));
        writer.stop();
    }
}
