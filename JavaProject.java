// Stand-in for the org.dorlerio framework's Java project marker (the framework can't be had):
// the sources of one build project share one.
package org.dorlerio.java.marker;

import lombok.Value;
import org.dorlerio.marker.Marker;

import java.util.UUID;

@Value
public class JavaProject implements Marker {
    UUID id;
    String projectName;
}
