// Stand-in detail of the org.dorlerio framework's Java tree (the framework can't be had): the
// source text of a node between its child trees, so that an unchanged tree prints back byte for
// byte.
package org.dorlerio.java.tree;

import lombok.Value;
import lombok.With;
import org.jspecify.annotations.Nullable;

import java.util.List;
import java.util.Map;
import java.util.UUID;

@Value
@With
public class Layout {
    /**
     * The text before each part and after the last one: one more than there are parts.
     */
    List<String> gaps;

    /**
     * For each part that is a list, how its elements are separated; null for single trees.
     */
    List<@Nullable Elements> elements;

    @Value
    @With
    public static class Elements {
        /**
         * The size the list was parsed with; its separators hold while the size stays.
         */
        int size;
        List<String> separators;

        /**
         * Between elements once the size changed; the whitespace is in each element's prefix.
         */
        String separator;

        /**
         * Text written before the elements when a list that was parsed empty gets some, as
         * {@code " throws"}.
         */
        String open;

        /**
         * Statement lists keep the text after each statement (its semicolon) by id instead.
         */
        @Nullable Map<UUID, String> after;
    }
}
