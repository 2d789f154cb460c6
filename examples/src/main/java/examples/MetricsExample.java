package examples;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.moderne.cli.metrics.CoreMetrics;
import io.moderne.cli.metrics.ScheduledMetricsWriter;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;

/**
 * The caller of the metrics library: {@code <seconds> <file> [meter name ...]} joins the global
 * registry, counts each named meter once there, and writes the registry's Prometheus text into the
 * file while it runs, and once more on close; the deny filters keep the denied names out.
 */
public class MetricsExample {
    public static void main(String[] args) throws Exception {
        PrometheusMeterRegistry registry = CoreMetrics.registry(Tags.of("app", "metrics-example", "run", "cli"), true);
        for (int i = 2; i < args.length; i++) {
            Metrics.counter(args[i]).increment();
        }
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
