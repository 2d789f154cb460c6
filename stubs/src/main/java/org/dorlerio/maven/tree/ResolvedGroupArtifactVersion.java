// Stand-in for the org.dorlerio framework's resolved Maven coordinates (the framework can't be had).
package org.dorlerio.maven.tree;

import lombok.Value;

@Value
public class ResolvedGroupArtifactVersion {
    String groupId;
    String artifactId;
    String version;
}
