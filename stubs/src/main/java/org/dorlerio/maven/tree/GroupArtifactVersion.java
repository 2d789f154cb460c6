// Stand-in for the org.dorlerio framework's Maven coordinates as requested (the framework can't
// be had).
package org.dorlerio.maven.tree;

import lombok.Value;
import org.jspecify.annotations.Nullable;

@Value
public class GroupArtifactVersion {
    @Nullable String groupId;
    String artifactId;
    @Nullable String version;
}
