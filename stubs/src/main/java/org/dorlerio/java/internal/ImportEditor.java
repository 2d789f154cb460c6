// Stand-in detail of the org.dorlerio framework's import handling (the framework can't be had):
// the visitors behind maybeAddImport and maybeRemoveImport.
package org.dorlerio.java.internal;

import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Layout;
import org.dorlerio.java.tree.Space;
import org.dorlerio.marker.Markers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImportEditor {
    private ImportEditor() {
    }

    public static <P> TreeVisitor<J, P> add(String fqn) {
        return new JavaIsoVisitor<P>() {
            @Override
            public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, P p) {
                String pkg = fqn.substring(0, fqn.lastIndexOf('.'));
                if (pkg.equals("java.lang") || !uses(cu, fqn) || pkg.equals(packageOf(cu))) {
                    return cu;
                }
                List<J> members = new ArrayList<>(cu.getMembers());
                int first = -1;
                int at = -1;
                for (int i = 0; i < members.size(); i++) {
                    if (members.get(i) instanceof J.Import) {
                        J.Import imp = (J.Import) members.get(i);
                        if (!imp.isStatik() && (imp.getTypeName().equals(fqn) || imp.getTypeName().equals(pkg + ".*"))) {
                            return cu;
                        }
                        first = first < 0 ? i : first;
                        // In order among the others, as imports are usually sorted.
                        at = !imp.isStatik() && imp.getTypeName().compareTo(fqn) < 0 ? i + 1 : at;
                    }
                }
                String text = "import " + fqn + ";";
                J.Import added = new J.Import(Tree.randomId(), Space.format("\n"), Markers.EMPTY, fqn, false,
                        new Layout(List.of(text), List.of()));
                if (first >= 0 && at < 0) {
                    at = first;
                    added = added.withPrefix(members.get(first).getPrefix());
                    members.set(first, members.get(first).withPrefix(Space.format("\n")));
                } else if (first < 0) {
                    // Below the package declaration, or at the top of a file without one.
                    at = !members.isEmpty() && members.get(0) instanceof J.Other ? 1 : 0;
                    added = added.withPrefix(Space.format(at == 1 ? "\n\n" : ""));
                    if (at == 0 && !members.isEmpty()) {
                        members.set(0, members.get(0).withPrefix(Space.format("\n\n" + members.get(0).getPrefix().print().replaceFirst("^\\s*", ""))));
                    }
                }
                members.add(at, added);
                return cu.withMembers(members);
            }
        };
    }

    public static <P> TreeVisitor<J, P> remove(String fqn) {
        return new JavaIsoVisitor<P>() {
            @Override
            public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, P p) {
                if (uses(cu, fqn)) {
                    return cu;
                }
                List<J> members = new ArrayList<>(cu.getMembers());
                members.removeIf(m -> m instanceof J.Import && ((J.Import) m).getTypeName().equals(fqn));
                return members.size() == cu.getMembers().size() ? cu : cu.withMembers(members);
            }
        };
    }

    private static String packageOf(J.CompilationUnit cu) {
        J first = cu.getMembers().isEmpty() ? null : cu.getMembers().get(0);
        return first instanceof J.Other ? first.print().trim().replaceAll("^package\\s+|\\s*;$", "") : "";
    }

    /**
     * Whether any name outside the imports refers to the type, by its type or, for trees a
     * template made without types, by its simple name.
     */
    private static boolean uses(J.CompilationUnit cu, String fqn) {
        String simpleName = fqn.substring(fqn.lastIndexOf('.') + 1);
        AtomicBoolean used = new AtomicBoolean();
        new JavaIsoVisitor<Integer>() {
            @Override
            public J.CompilationUnit visitCompilationUnit(J.CompilationUnit c, Integer p) {
                for (J m : c.getMembers()) {
                    if (!(m instanceof J.Import)) {
                        visit(m, p);
                    }
                }
                return c;
            }

            @Override
            public J.Identifier visitIdentifier(J.Identifier identifier, Integer p) {
                JavaType t = identifier.getType();
                String name = identifier.getSimpleName().replaceAll("<.*|\\[.*", "");
                if (identifier.getFieldType() == null && (name.equals(simpleName) || name.equals(fqn) ||
                        t instanceof JavaType.FullyQualified && ((JavaType.FullyQualified) t).getFullyQualifiedName().equals(fqn) &&
                        !(getCursor().getParent().getValue() instanceof J.MethodInvocation))) {
                    used.set(true);
                }
                return identifier;
            }
        }.visit(cu, 0);
        return used.get();
    }
}
