// Stand-in for the org.dorlerio framework's Maven group and artifact id (the framework can't be had).
package org.dorlerio.maven.tree;

import lombok.Value;

@Value
public class GroupArtifact {
    String groupId;
    String artifactId;
}
