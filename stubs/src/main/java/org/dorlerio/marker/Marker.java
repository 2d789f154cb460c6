// Stand-in for the org.dorlerio framework's marker type (the framework can't be had).
package org.dorlerio.marker;

import java.util.UUID;

/**
 * Data attached to a tree node that is not source code.
 */
public interface Marker {
    UUID getId();
}
