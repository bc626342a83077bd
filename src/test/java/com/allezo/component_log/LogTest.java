/*
 * Robolectric tests of the Log facade: tags in logcat carry the prefix, a throwable is appended to
 * the message, lines reach today's file in call order, the file is replaced once it exceeds the
 * size limit, and each level maps to a label and colour. setUp re-initialises Log before each
 * test. Logcat output is read back through ShadowLog, and file output is polled from LOG_DIR with
 * awaitContent. LogWriterTest also uses awaitContent and todayFile.
 */
package com.allezo.component_log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    // Log keeps the first writer for the whole JVM, so every test here shares this folder.
    private static final File LOG_DIR = new File("target", "log-" + System.nanoTime());
    /**
     * Matches a 23-character timestamp of the form year-month-day hour:minute:second:millis. With
     * the two spaces after it, that is the 25 characters before each level label.
     */
    private static final String TIME = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}:\\d{3}";

    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // The result is ignored because the folder already exists after the first test.
        LOG_DIR.mkdirs();
        Log.init(context, LOG_DIR);
        Log.setPrefix("app");
        // The console is reopened here because the logcat test closes it, and JUnit does not fix
        // the test order.
        Log.setConsoleLogOpen(true);
    }

    /** Polls the file until it holds the expected text, for at most ten seconds. */
    static String awaitContent(File file, String expected) throws Exception {
        String content = "";
        // Sleeps 10 ms between reads. A file that does not exist yet throws IOException, which
        // counts as empty and is retried.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            try {
                content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                content = "";
            }
            if (content.contains(expected)) {
                return content;
            }
        }
        // On timeout, the last content read goes into the failure so the mismatch can be seen.
        throw new AssertionError("no \"" + expected + "\" in " + file + ":\n" + content);
    }

    static File todayFile(File dir) {
        // The name is the current date as a four-digit year, month and day joined by underscores,
        // in the default time zone.
        return new File(dir, new SimpleDateFormat("yyyy_MM_dd").format(new Date()));
    }

    @Test
    public void logcatGetsPrefixedTagsUnlessConsoleIsClosed() throws Exception {
        // The line number is taken on the same line as the call, so the generated tag's L: part
        // matches it. Moving Log.i onto its own line breaks the lookup.
        int line = new Throwable().getStackTrace()[0].getLineNumber(); Log.i("generated tag");
        // The generated tag is the prefix, "->", the caller's class and method, and the line
        // number.
        List<ShadowLog.LogItem> generated = ShadowLog.getLogsForTag("app->LogTest.logcatGetsPrefixedTagsUnlessConsoleIsClosed(L:" + line + ")");
        assertEquals(1, generated.size());
        assertEquals(android.util.Log.INFO, generated.get(0).type);
        assertEquals("generated tag", generated.get(0).msg);

        Log.w("given", "given tag");
        List<ShadowLog.LogItem> given = ShadowLog.getLogsForTag("app->given");
        assertEquals(1, given.size());
        assertEquals(android.util.Log.WARN, given.get(0).type);

        // With the console closed, nothing reaches logcat but the line is still written to the
        // file, with two spaces between tag and message.
        Log.setConsoleLogOpen(false);
        Log.e("quiet", "console closed");
        assertTrue(ShadowLog.getLogsForTag("app->quiet").isEmpty());
        awaitContent(todayFile(LOG_DIR), "quiet  console closed");
    }

    @Test
    public void throwableIsAppendedToTheMessage() {
        IllegalStateException failure = new IllegalStateException("boom");
        Log.e("thrown", "failed", failure);
        Log.w("thrown", "offline", new UnknownHostException("example.invalid"));

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("app->thrown");
        // The message is followed by a period, CRLF, "throwable : " and the stack trace string.
        assertEquals("failed.\r\nthrowable : " + android.util.Log.getStackTraceString(failure), items.get(0).msg);
        assertTrue(items.get(0).msg.contains("IllegalStateException: boom\n\tat "));
        // For UnknownHostException only the exception's class and message follow, with no stack
        // frames, unlike the case checked above.
        assertEquals("offline.\r\nthrowable : java.net.UnknownHostException: example.invalid", items.get(1).msg);
    }

    @Test
    public void linesReachTodaysFileInCallOrder() throws Exception {
        File other = folder.newFolder();
        Log.init(context, other);

        Log.i("file", "first line");
        Log.d("file", "second line");
        String content = awaitContent(todayFile(LOG_DIR), "second line");

        // A line is the timestamp, two spaces, a five-character level label, two spaces, the tag,
        // two spaces, the message and CRLF.
        int first = content.indexOf("INFO   file  first line\r\n");
        int second = content.indexOf("DEBUG  file  second line\r\n");
        assertTrue(first >= 0 && second > first);
        assertTrue(content.substring(first - 25, first).matches(TIME + "  "));
        assertTrue(content.substring(second - 25, second).matches(TIME + "  "));
        assertEquals(0, other.list().length);
    }

    @Test
    public void oversizedFileIsDeletedAndMadeAnew() throws Exception {
        // The 1200-character line pushes the file past 1000 bytes, so the file holding "early
        // line" is deleted before "late line" is written.
        Log.setItemMaxSize(1000);
        try {
            Log.i("size", "early line");
            char[] filler = new char[1200];
            Arrays.fill(filler, 'x');
            Log.i("size", new String(filler));
            Log.i("size", "late line");
            String content = awaitContent(todayFile(LOG_DIR), "late line");
            assertFalse(content.contains("early line"));
        } finally {
            // Log is shared by every test, so the limit is set back to 20 MiB (20,971,520 bytes)
            // even when an assertion fails.
            Log.setItemMaxSize(1024 * 1024 * 20);
        }
    }

    @Test
    public void levelsHaveLabelsAndColours() {
        // 42 is not a log level, and it falls back to the DEBUG label and colour.
        int[] levels = {android.util.Log.VERBOSE, android.util.Log.DEBUG, android.util.Log.INFO,
                android.util.Log.WARN, android.util.Log.ERROR, 42};
        String[] labels = {"VERBOSE", "DEBUG", "INFO ", "WARN ", "ERROR", "DEBUG"};
        int[] colours = {0xFFFFFFFF, 0xFF33B5E5, 0xFF99CC00, 0xFFFFBB33, 0xFFFF4444, 0xFF33B5E5};
        for (int i = 0; i < levels.length; i++) {
            assertEquals(labels[i], Log.priorityKey(levels[i]));
            assertEquals(colours[i], Log.priorityColor(levels[i]));
        }
    }
}
