// Stand-in detail of the org.dorlerio framework's Java templates (the framework can't be had):
// edits of a tree by node id, and re-indentation of trees a template made.
package org.dorlerio.java.internal;

import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.Layout;
import org.dorlerio.java.tree.Space;
import org.jspecify.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public class TreeEdits {
    private TreeEdits() {
    }

    /**
     * Puts the trees the function gives in place of the tree with the id: spliced in where it
     * sits in a list, or the single one where it is a single child or the root itself.
     */
    public static J replace(J root, UUID id, Function<J, List<J>> replacement) {
        if (root.getId().equals(id)) {
            return replacement.apply(root).get(0);
        }
        List<@Nullable Object> parts = root.parts();
        List<@Nullable Object> edited = new ArrayList<>(parts.size());
        boolean changed = false;
        for (Object part : parts) {
            Object e = part;
            if (part instanceof List) {
                List<J> out = new ArrayList<>();
                for (J element : (List<J>) part) {
                    if (element.getId().equals(id)) {
                        out.addAll(replacement.apply(element));
                    } else {
                        out.add(replace(element, id, replacement));
                    }
                }
                e = sameElements(out, (List<J>) part) ? part : out;
            } else if (part != null) {
                e = replace((J) part, id, replacement);
            }
            changed |= e != part;
            edited.add(e);
        }
        return changed ? root.withParts(edited) : root;
    }

    private static boolean sameElements(List<J> a, List<J> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i) != b.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the indentation after every line break within the tree, its own prefix included.
     */
    public static <T extends J> T indent(T tree, String indent) {
        if (indent.isEmpty()) {
            return tree;
        }
        J j = tree.withPrefix(shift(tree.getPrefix(), indent));
        Layout layout = j.getLayout();
        if (layout == null) {
            return (T) j;
        }
        List<@Nullable Object> parts = new ArrayList<>();
        for (Object part : j.parts()) {
            if (part instanceof List) {
                List<J> out = new ArrayList<>();
                ((List<J>) part).forEach(e -> out.add(indent(e, indent)));
                parts.add(out);
            } else {
                parts.add(part == null ? null : indent((J) part, indent));
            }
        }
        List<Layout.@Nullable Elements> elements = new ArrayList<>();
        for (Layout.Elements e : layout.getElements()) {
            if (e == null) {
                elements.add(null);
                continue;
            }
            Map<UUID, String> after = null;
            if (e.getAfter() != null) {
                after = new HashMap<>();
                for (Map.Entry<UUID, String> a : e.getAfter().entrySet()) {
                    // Ids stay when a tree is rebuilt, so the texts after statements still apply.
                    after.put(a.getKey(), shift(a.getValue(), indent));
                }
            }
            elements.add(e.withSeparators(e.getSeparators().stream().map(s -> shift(s, indent)).toList()).withAfter(after));
        }
        return (T) j.withParts(parts).withLayout(new Layout(layout.getGaps().stream().map(g -> shift(g, indent)).toList(), elements));
    }

    private static Space shift(Space space, String indent) {
        String text = space.print();
        return text.contains("\n") ? Space.format(shift(text, indent)) : space;
    }

    private static String shift(String text, String indent) {
        return text.replace("\n", "\n" + indent);
    }
}
