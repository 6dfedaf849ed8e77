/*
 * Tests Logger's file output, with a temporary folder standing in as external storage. It checks
 * the launch line and the entry format, the rollover to a .backup file once the log reaches one
 * MiB, the emptying of the old log on init, and the switch away from file logging when storage is
 * not mounted. tearDown clears both flags because Logger.getInstance returns one object shared by
 * every test.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        Logger.getInstance().logToFile = false;
        Logger.getInstance().deleteOldLog = false;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fileLogAppendsEntriesRollsOverAtOneMegabyteAndStopsWhenUnmounted() throws Exception {
        // Points external storage at the temp folder, so NetworkMonitor.html is written where the
        // test can read it.
        ShadowEnvironment.setExternalStorageDirectory(folder.getRoot().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File log = new File(folder.getRoot(), "NetworkMonitor.html");
        Logger logger = Logger.getInstance();
        logger.logToFile = true;
        logger.init();
        Logger.error("Tag", "first");
        Logger.warn("Tag", "second");
        Logger.debug("Tag", "third");
        // init writes one launch marker, and each of the three calls adds one line, giving four
        // lines. Each entry has the form "[date time] [number]   [LEVEL] Tag.message</br>".
        String[] lines = read(log).split("\n");
        assertEquals(4, lines.length);
        assertTrue(lines[0], lines[0].endsWith("]  ----------------------------New Launch of Application.-----------------------------------------------</br>"));
        assertTrue(lines[1], lines[1].matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] \\[\\d+\\]   \\[ERROR\\] Tag\\.first</br>"));
        assertTrue(lines[2].endsWith(" [WARN] Tag.second</br>") && lines[3].endsWith(" [DEBUG] Tag.third</br>"));

        // Padding the file to exactly 1,048,576 bytes makes the next write roll it over. The
        // backup keeps the full size, and the new log holds only the one new entry.
        try (RandomAccessFile file = new RandomAccessFile(log, "rw")) {
            file.setLength(1024 * 1024);
        }
        Logger.error("Tag", "after rollover");
        assertEquals(1024 * 1024, new File(folder.getRoot(), "NetworkMonitor.html.backup").length());
        assertTrue(read(log).trim().endsWith(" [ERROR] Tag.after rollover</br>"));
        assertEquals(1, read(log).trim().split("\n").length);

        // With deleteOldLog set, init leaves a zero-length file, with no launch marker written
        // either.
        logger.deleteOldLog = true;
        logger.init();
        assertEquals(0, log.length());

        // With storage removed, init turns logToFile off, and later calls write nothing to the
        // file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        logger.init();
        assertFalse(logger.logToFile);
        Logger.error("Tag", "not written");
        assertEquals(0, log.length());
    }
}
