/*
 * Builds a Prometheus meter registry that puts the given common tags on its meters, drops meters
 * whose names start with listed prefixes, and binds JVM and processor meters to it. registry()
 * sets up the tags and filters, optionally joins Micrometer's global registry, then calls
 * bindTo(), which can also attach the same meters to any other registry.
 */
package io.moderne.cli.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.MeterBinder;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.config.MeterFilter;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class CoreMetrics implements MeterBinder {
    /**
     * Matching is by name prefix, so a name such as "rewrite.visitor.count" is denied as well.
     */
    private static final List<String> DENY = Arrays.asList("rewrite.visitor", "rewrite.scan.configure");

    public static PrometheusMeterRegistry registry(Tags tags, boolean addToGlobal) {
        PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        registry.config().commonTags(tags);
        for (String deny : DENY) {
            MeterFilter filter = MeterFilter.denyNameStartsWith(deny);
            registry.config().meterFilter(filter);
        }
        if (addToGlobal) {
            Metrics.addRegistry(registry);
        }
        new CoreMetrics().bindTo(registry);
        return registry;
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        new JvmGcMetrics().bindTo(registry);
        new JvmMemoryMetrics().bindTo(registry);
        // Heap pressure is measured over a 60-second lookback window and rechecked every 20
        // seconds.
        new JvmHeapPressureMetrics(Tags.empty(), Duration.ofSeconds(60), Duration.ofSeconds(20)).bindTo(registry);
        new ProcessorMetrics().bindTo(registry);
    }
}
