// Stand-in for the org.dorlerio framework's Gradle dependency configuration (the framework can't
// be had): plain data, as GradleParser resolves one configuration's declarations.
package org.dorlerio.gradle.marker;

import lombok.Value;
import org.dorlerio.maven.tree.ResolvedDependency;

import java.util.List;

@Value
public class GradleDependencyConfiguration {
    /**
     * The dependencies the build script declares in this configuration, as resolved, each with
     * the dependencies it brings in.
     */
    List<ResolvedDependency> directResolved;
}
