// Stand-in for the org.dorlerio framework's Java source-set marker (the framework can't be had):
// which source set ("main", "test") a file belongs to, and the types each dependency provides.
package org.dorlerio.java.marker;

import lombok.Value;
import lombok.With;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.marker.Marker;

import java.util.List;
import java.util.Map;
import java.util.UUID;

@Value
@With
public class JavaSourceSet implements Marker {
    UUID id;
    String name;

    /**
     * Keyed by "groupId:artifactId:version".
     */
    Map<String, List<JavaType.FullyQualified>> gavToTypes;
}
