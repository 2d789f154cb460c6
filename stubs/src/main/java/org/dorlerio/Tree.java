// Stand-in for the org.dorlerio framework's tree root (the framework can't be had).
package org.dorlerio;

import org.dorlerio.marker.Markers;
import org.jspecify.annotations.Nullable;

import java.util.UUID;

/**
 * A node of a lossless syntax tree. Trees are immutable; a visit that changes nothing hands back
 * the same instance.
 */
public interface Tree {
    static UUID randomId() {
        return UUID.randomUUID();
    }

    UUID getId();

    Markers getMarkers();

    <T extends Tree> T withMarkers(Markers markers);

    /**
     * Dispatches to the visit method of the visitor's language; a visitor of another language
     * leaves the tree as it is.
     */
    <P> @Nullable Tree accept(TreeVisitor<?, P> v, P p);
}
