// Stand-in for the org.dorlerio framework's npm dependency marker (the framework can't be had):
// the dependency sections of a package.json, resolved through its package-lock.json.
package org.dorlerio.javascript.marker;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.Value;
import org.dorlerio.Tree;
import org.dorlerio.marker.Marker;
import org.jspecify.annotations.Nullable;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Value
public class NodeResolutionResult implements Marker {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String NODE_MODULES = "node_modules/";

    UUID id;
    Collection<Dependency> dependencies;
    Collection<Dependency> devDependencies;
    Collection<Dependency> peerDependencies;
    Collection<Dependency> optionalDependencies;
    Collection<Dependency> bundledDependencies;
    /** Every installed package of the lock file, nested copies included, by its path. */
    @ToString.Exclude
    @Getter(AccessLevel.NONE)
    Map<String, ResolvedDependency> resolvedByPath;

    /**
     * A declared dependency: its name, its version constraint, and the package it resolves to.
     */
    @Value
    public static class Dependency {
        String name;
        String versionConstraint;
        @Nullable ResolvedDependency resolved;
    }

    /**
     * An installed package. Its dependency lists may lead back to it, so it equals by name and
     * version alone.
     */
    @Value
    @EqualsAndHashCode(of = {"name", "version"})
    @ToString(of = {"name", "version"})
    public static class ResolvedDependency {
        String name;
        String version;
        @Nullable List<Dependency> dependencies;
        @Nullable List<Dependency> peerDependencies;
        @Nullable List<Dependency> optionalDependencies;
    }

    public Collection<ResolvedDependency> getResolvedDependencies() {
        return resolvedByPath.values();
    }

    /**
     * The package installed at the top of {@code node_modules}, which the project's own
     * dependencies resolve to.
     */
    public @Nullable ResolvedDependency getResolvedDependency(String name) {
        return resolvedByPath.get(NODE_MODULES + name);
    }

    /**
     * Reads the sections of a package.json; the lock file's "packages" (lockfileVersion 2 and 3)
     * resolve them. Without a lock file nothing is resolved.
     */
    public static NodeResolutionResult read(String packageJson, @Nullable String packageLock) {
        try {
            JsonNode pkg = MAPPER.readTree(packageJson);
            JsonNode packages = packageLock == null ? MAPPER.createObjectNode() : MAPPER.readTree(packageLock).path("packages");
            Map<String, ResolvedDependency> byPath = new LinkedHashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = packages.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                int at = e.getKey().lastIndexOf(NODE_MODULES);
                // The root project ("") and workspace folders are not installed packages; links
                // have no version.
                if (at >= 0 && e.getValue().has("version")) {
                    byPath.put(e.getKey(), new ResolvedDependency(
                            e.getValue().path("name").asText(e.getKey().substring(at + NODE_MODULES.length())),
                            e.getValue().path("version").asText(),
                            new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
                }
            }
            // Lists are filled once every package exists, since packages may depend on each other in a cycle.
            byPath.forEach((path, r) -> {
                JsonNode entry = packages.path(path);
                r.getDependencies().addAll(section(entry, "dependencies", path, byPath));
                r.getPeerDependencies().addAll(section(entry, "peerDependencies", path, byPath));
                r.getOptionalDependencies().addAll(section(entry, "optionalDependencies", path, byPath));
            });
            List<Dependency> bundled = new ArrayList<>();
            for (String key : new String[]{"bundledDependencies", "bundleDependencies"}) {
                for (JsonNode name : pkg.path(key)) {
                    bundled.add(new Dependency(name.asText(), pkg.path("dependencies").path(name.asText()).asText(""),
                            byPath.get(NODE_MODULES + name.asText())));
                }
            }
            return new NodeResolutionResult(Tree.randomId(),
                    section(pkg, "dependencies", "", byPath), section(pkg, "devDependencies", "", byPath),
                    section(pkg, "peerDependencies", "", byPath), section(pkg, "optionalDependencies", "", byPath),
                    bundled, byPath);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<Dependency> section(JsonNode entry, String section, String from, Map<String, ResolvedDependency> byPath) {
        List<Dependency> deps = new ArrayList<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = entry.path(section).fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            deps.add(new Dependency(e.getKey(), e.getValue().asText(), resolve(from, e.getKey(), byPath)));
        }
        return deps;
    }

    /**
     * Node's lookup: the package's own node_modules first, then each enclosing one up to the top.
     */
    private static @Nullable ResolvedDependency resolve(String from, String name, Map<String, ResolvedDependency> byPath) {
        String dir = from;
        while (true) {
            ResolvedDependency r = byPath.get((dir.isEmpty() ? "" : dir + "/") + NODE_MODULES + name);
            if (r != null || dir.isEmpty()) {
                return r;
            }
            int at = dir.lastIndexOf("/" + NODE_MODULES);
            dir = at < 0 ? "" : dir.substring(0, at);
        }
    }
}
