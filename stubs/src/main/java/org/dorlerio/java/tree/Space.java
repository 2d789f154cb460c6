// Stand-in for the org.dorlerio framework's Java whitespace and comments (the framework can't be
// had).
package org.dorlerio.java.tree;

import lombok.Value;
import lombok.With;
import org.dorlerio.marker.Markers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What stands before a tree: whitespace, then comments each followed by their own whitespace.
 */
@Value
@With
public class Space {
    public static final Space EMPTY = new Space("", Collections.emptyList());
    public static final Space SINGLE_SPACE = new Space(" ", Collections.emptyList());

    String whitespace;
    List<Comment> comments;

    public static Space format(String text) {
        if (text.isEmpty()) {
            return EMPTY;
        }
        int i = 0;
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        String whitespace = text.substring(0, i);
        List<Comment> comments = new ArrayList<>();
        while (i < text.length()) {
            boolean multiline = text.startsWith("/*", i);
            int end = multiline ? text.indexOf("*/", i + 2) : text.indexOf('\n', i);
            String body = multiline ? text.substring(i + 2, end) : end < 0 ? text.substring(i + 2) : text.substring(i + 2, end);
            i = end < 0 ? text.length() : multiline ? end + 2 : end;
            int s = i;
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            comments.add(new TextComment(multiline, body, text.substring(s, i), Markers.EMPTY));
        }
        return new Space(whitespace, comments);
    }

    public String print() {
        StringBuilder out = new StringBuilder(whitespace);
        for (Comment comment : comments) {
            out.append(comment.print());
        }
        return out.toString();
    }

    /**
     * The indentation of the line this space ends on, if it holds a line break.
     */
    public String getIndent() {
        String text = print();
        int nl = text.lastIndexOf('\n');
        return nl < 0 ? "" : text.substring(nl + 1).replaceAll("\\S.*", "");
    }
}
