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

    /**
     * For line-comment languages (YAML, properties): each search result among the markers as a
     * comment line of its own, indented as the line being printed, before that line.
     */
    public static void printOnLineBefore(Markers markers, String commentStart, StringBuilder out) {
        for (Marker m : markers.getMarkers()) {
            if (m instanceof SearchResult) {
                int lineStart = out.lastIndexOf("\n") + 1;
                int indent = lineStart;
                while (indent < out.length() && (out.charAt(indent) == ' ' || out.charAt(indent) == '\t')) {
                    indent++;
                }
                out.insert(lineStart, out.substring(lineStart, indent) + commentStart + ((SearchResult) m).print() + "\n");
            }
        }
    }
}
