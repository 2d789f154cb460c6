/*
 * Checks the timing and file handling of ScheduledMetricsWriter with a subclass. Its write appends
 * a number to "snapshot" taken from one shared counter, so the file's content shows how many
 * writes have happened. start is expected to create missing parent folders at once, write
 * immediately, and then write again about every five seconds. close writes one last time, and a
 * null path means no writes.
 */
package io.moderne.cli.metrics;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class ScheduledMetricsWriterTest {
    /**
     * One counter per test instance, since JUnit creates a new instance for each test method.
     */
    private final AtomicInteger writes = new AtomicInteger();

    private ScheduledMetricsWriter writer(Path path) {
        return new ScheduledMetricsWriter(path) {
            @Override
            protected void write(FileWriter out) throws IOException {
                out.write("snapshot " + writes.incrementAndGet());
            }
        };
    }

    @Test
    void writesFirstThenEveryFiveSecondsAndOnClose(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("a/b/metrics.prom");
        long started = System.nanoTime();
        // The directory check runs right after start returns, so folder creation must not be left
        // to the scheduled task.
        try (ScheduledMetricsWriter writer = writer(file).start()) {
            assertTrue(Files.isDirectory(file.getParent()));
            awaitContent(file, "snapshot 1", 1_000);
            assertTrue(System.nanoTime() - started < 1_000_000_000L);
            awaitContent(file, "snapshot 2", 6_000);
            // The second write is awaited for up to six seconds but must come later than 4.9
            // seconds, which pins the period near five seconds.
            assertTrue(System.nanoTime() - started > 4_900_000_000L);
        }
        // The file holds exactly "snapshot 3", so close wrote once more and each write replaces
        // the content rather than appending.
        assertEquals("snapshot 3", Files.readString(file));
    }

    @Test
    void nullPathLeavesNothing() {
        // Both start and close are called, and still no write happens.
        writer(null).start().close();
        assertEquals(0, writes.get());
    }

    @Test
    void saysWhenParentFolderCannotBeMade(@TempDir Path dir) throws Exception {
        // A plain file where a folder is needed makes creating "sub" fail. The exception message
        // must name that folder.
        Path blocker = Files.createFile(dir.resolve("file"));
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> writer(blocker.resolve("sub/metrics.prom")).start());
        assertTrue(e.getMessage().contains(blocker.resolve("sub").toString()));
    }

    /**
     * Polls every 20 ms until the file exists with exactly the expected content, and fails once
     * the deadline passes.
     */
    private static void awaitContent(Path file, String expected, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (!(Files.exists(file) && expected.equals(Files.readString(file)))) {
            assertTrue(System.currentTimeMillis() < deadline, "no " + expected + " in " + file);
            Thread.sleep(20);
        }
    }
}
