// Stand-in for the org.dorlerio framework's search-result marker (the framework can't be had).
package org.dorlerio.marker;

import lombok.Value;
import org.dorlerio.Tree;
import org.jspecify.annotations.Nullable;

import java.util.Objects;
import java.util.UUID;

/**
 * Marks a found tree; printers show it as a comment just before the tree.
 */
@Value
public class SearchResult implements Marker {
    UUID id;
    @Nullable String description;

    public static <T extends Tree> T found(T tree, @Nullable String description) {
        // The same finding twice is kept once, so a second run changes nothing.
        for (Marker m : tree.getMarkers().getMarkers()) {
            if (m instanceof SearchResult && Objects.equals(((SearchResult) m).description, description)) {
                return tree;
            }
        }
        return tree.withMarkers(tree.getMarkers().add(new SearchResult(Tree.randomId(), description)));
    }

    /**
     * The comment text a printer shows for this marker: {@code ~~(description)~~>} or {@code ~~>}.
     */
    public String print() {
        return description == null ? "~~>" : "~~(" + description + ")~~>";
    }
}
