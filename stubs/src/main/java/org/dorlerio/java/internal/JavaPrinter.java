// Stand-in for the org.dorlerio framework's Java printer (the framework can't be had): prints
// each tree's prefix, its search-result markers, and its layout text around its children.
package org.dorlerio.java.internal;

import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.Layout;
import org.dorlerio.marker.Marker;
import org.dorlerio.marker.SearchResult;
import org.jspecify.annotations.Nullable;

import java.util.List;

public class JavaPrinter {
    private JavaPrinter() {
    }

    public static String print(J tree) {
        StringBuilder out = new StringBuilder();
        print(tree, out);
        return out.toString();
    }

    private static void print(@Nullable J tree, StringBuilder out) {
        if (tree == null) {
            return;
        }
        out.append(tree.getPrefix().print());
        for (Marker m : tree.getMarkers().getMarkers()) {
            if (m instanceof SearchResult) {
                out.append("/*").append(((SearchResult) m).print()).append("*/");
            }
        }
        if (tree instanceof J.Identifier) {
            out.append(((J.Identifier) tree).getSimpleName());
        } else if (tree instanceof J.Literal) {
            out.append(((J.Literal) tree).getValueSource());
        } else if (tree instanceof J.Modifier) {
            out.append(((J.Modifier) tree).getKeyword());
        }
        Layout layout = tree.getLayout();
        if (layout == null) {
            return;
        }
        List<@Nullable Object> parts = tree.parts();
        for (int i = 0; i < parts.size(); i++) {
            out.append(layout.getGaps().get(i));
            Object part = parts.get(i);
            if (part instanceof List) {
                printList((List<?>) part, layout.getElements().get(i), out);
            } else {
                print((J) part, out);
            }
        }
        out.append(layout.getGaps().get(parts.size()));
    }

    private static void printList(List<?> list, Layout.@Nullable Elements elements, StringBuilder out) {
        if (elements == null) {
            list.forEach(e -> print((J) e, out));
            return;
        }
        if (elements.getAfter() != null) {
            for (Object e : list) {
                print((J) e, out);
                out.append(elements.getAfter().getOrDefault(((J) e).getId(), semicolon((J) e)));
            }
            return;
        }
        boolean same = list.size() == elements.getSize();
        if (elements.getSize() == 0 && !list.isEmpty()) {
            out.append(elements.getOpen());
        }
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                out.append(same ? elements.getSeparators().get(i - 1) : elements.getSeparator());
            }
            print((J) list.get(i), out);
        }
    }

    /**
     * What follows a statement that was not parsed in its block: expression statements and
     * variable declarations end with a semicolon; the others carry their own.
     */
    private static String semicolon(J statement) {
        return statement instanceof J.MethodInvocation || statement instanceof J.NewClass ||
               statement instanceof J.Assignment || statement instanceof J.AssignmentOperation ||
               statement instanceof J.Unary || statement instanceof J.VariableDeclarations ? ";" : "";
    }
}
