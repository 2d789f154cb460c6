// Stand-in for the org.dorlerio framework's Maven resolution marker (the framework can't be had).
package org.dorlerio.maven.tree;

import lombok.Value;
import org.dorlerio.marker.Marker;
import org.jspecify.annotations.Nullable;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What resolving a pom gave: the pom's dependency management and its dependencies.
 */
@Value
public class MavenResolutionResult implements Marker {
    UUID id;
    Pom pom;

    /**
     * Direct and transitive dependencies under the scope each one resolved to, in tree order.
     */
    Map<Scope, List<ResolvedDependency>> dependencies;

    @Value
    public static class Pom {
        ResolvedGroupArtifactVersion gav;

        /**
         * The effective dependency management (the pom's, its parents' and imported boms'),
         * keyed {@code groupId:artifactId:type:classifier}.
         */
        Map<String, String> managedVersions;

        /**
         * A null type means jar, a null classifier none.
         */
        public @Nullable String getManagedVersion(String groupId, String artifactId, @Nullable String type, @Nullable String classifier) {
            return managedVersions.get(groupId + ":" + artifactId + ":" + (type == null ? "jar" : type) + ":" +
                    (classifier == null ? "" : classifier));
        }
    }
}
