/*
 * Checks the Prometheus registry built by CoreMetrics.registry: JVM and system meters are bound,
 * the common tags are applied to every meter, and some rewrite meter names are denied. The boolean
 * decides whether the registry also joins Micrometer's global composite, which the second test
 * relies on to see counters created before the registry existed.
 */
package io.moderne.cli.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CoreMetricsTest {

    @Test
    void jvmMetersCommonTagsAndDenyFilters() {
        // false keeps the registry local, as the last assertion checks.
        PrometheusMeterRegistry registry = CoreMetrics.registry(Tags.of("app", "test"), false);
        registry.counter("rewrite.visitor.visit");
        registry.counter("rewrite.scan.configure.time");
        registry.counter("rewrite.recipe.run");

        for (String name : List.of("jvm.gc.max.data.size", "jvm.memory.used", "jvm.gc.overhead",
                "system.cpu.count", "rewrite.recipe.run")) {
            assertNotNull(registry.find(name).meter(), name);
        }
        // These two names are filtered out, so the counter calls above leave nothing findable.
        // rewrite.recipe.run is not filtered and stays.
        assertNull(registry.find("rewrite.visitor.visit").meter());
        assertNull(registry.find("rewrite.scan.configure.time").meter());
        for (Meter meter : registry.getMeters()) {
            // The common tag reaches binder meters such as jvm.memory.used as well as counters
            // registered by hand.
            assertEquals("test", meter.getId().getTag("app"), meter.getId().getName());
        }
        assertFalse(Metrics.globalRegistry.getRegistries().contains(registry));
    }

    @Test
    void joinsGlobalRegistryWhenAsked() {
        // These counters exist on the global composite before the registry is added. Adding the
        // registry gives them children in it, so later increments reach it.
        Counter run = Metrics.counter("rewrite.recipe.run");
        Counter visit = Metrics.counter("rewrite.visitor.visit");
        PrometheusMeterRegistry registry = CoreMetrics.registry(Tags.of("app", "test"), true);
        try {
            assertTrue(Metrics.globalRegistry.getRegistries().contains(registry));
            run.increment();
            visit.increment();
            assertEquals(1, registry.get("rewrite.recipe.run").tag("app", "test").counter().count());
            // The deny filter also applies to meters arriving through the global registry.
            assertNull(registry.find("rewrite.visitor.visit").meter());
        } finally {
            // Removal in finally keeps this registry from receiving global meters in other tests.
            Metrics.removeRegistry(registry);
        }
    }
}
