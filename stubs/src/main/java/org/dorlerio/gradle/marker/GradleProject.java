// Stand-in for the org.dorlerio framework's Gradle project marker (the framework can't be had).
// Gradle is not run here: the marker is plain data that GradleParser fills in from a build script's
// declarations, or a test builds.
package org.dorlerio.gradle.marker;

import lombok.Value;
import org.dorlerio.marker.Marker;

import java.util.List;
import java.util.UUID;

@Value
public class GradleProject implements Marker {
    UUID id;
    List<GradleDependencyConfiguration> configurations;
}
