package examples;

import io.micrometer.core.instrument.Tags;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.moderne.cli.metrics.CoreMetrics;
import io.moderne.cli.metrics.ScheduledMetricsWriter;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;

/**
 * The caller of the metrics library: {@code <seconds> <file>} writes the registry's Prometheus
 * text into the file while it runs, and once more on close.
 */
public class MetricsExample {
    public static void main(String[] args) throws Exception {
        PrometheusMeterRegistry registry = CoreMetrics.registry(Tags.of("app", "metrics-example", "run", "cli"), false);
        try (ScheduledMetricsWriter writer = new ScheduledMetricsWriter(Path.of(args[1]).toAbsolutePath()) {
            @Override
            protected void write(FileWriter out) throws IOException {
                out.write(registry.scrape());
            }
        }.start()) {
            Thread.sleep(Long.parseLong(args[0]) * 1000);
        }
        System.exit(0);
    }
}
