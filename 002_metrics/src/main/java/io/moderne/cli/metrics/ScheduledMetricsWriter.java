package io.moderne.cli.metrics;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.dorlerio.internal.lang.Nullable;

/**
 * Writes metrics to a file periodically from a background thread and once more on close.
 */
public abstract class ScheduledMetricsWriter implements AutoCloseable {
    /**
     * One thread is shared by every instance; it is created by the first constructor call.
     */
    private static ScheduledExecutorService SCHEDULER;
    private final Path metrics;
    private @Nullable ScheduledFuture<?> writer;

    public ScheduledMetricsWriter(@Nullable Path metrics) {
        this.metrics = metrics;
        if (SCHEDULER == null) {
            SCHEDULER = Executors.newScheduledThreadPool(1);
        }
    }

    /**
     * Does nothing when the path is null. Otherwise the first write runs after 100 ms, then every
     * 5 seconds.
     */
    public ScheduledMetricsWriter start() {
        if (metrics != null) {
            if (metrics.getParent() != null && !Files.exists(metrics.getParent())) {
                // Create parent directories of file if they do not exist
                if (!metrics.getParent().toFile().mkdirs()) {
                    throw new RuntimeException("Unable to create a " + metrics.getParent() + " directory to store metrics.");
                }
            }

            // Print metrics every 5 seconds
            writer = SCHEDULER.scheduleAtFixedRate(this::write, 100, 5000, TimeUnit.MILLISECONDS);
        }

        return this;
    }

    public synchronized void write() {
        // FileWriter truncates the file, so each call replaces it with a fresh snapshot.
        try (FileWriter writer = new FileWriter(metrics.toFile())) {
            write(writer);
            writer.flush();
        } catch (Throwable ignored) {
            // no big deal
        }
    }

    /**
     * Called from the scheduler thread and from close, so it must write a complete snapshot each
     * time.
     */
    protected abstract void write(FileWriter writer) throws IOException;

    @Override
    public void close() {
        // Only set by start with a path, so close is a no-op otherwise.
        if (writer != null) {
            try {
                // Cancelled before the final write, so no scheduled write replaces the state at
                // close; write is synchronized, so one already running finishes first.
                writer.cancel(true);
                // Print metrics one final time
                write();
            } catch (Throwable ignored) {
                // Final write should be best effort,cannot propagate errors up from this close
            }
        }
    }
}
