package org.dorlerio.java.security.internal;

import java.util.Optional;

import org.dorlerio.Cursor;
import org.dorlerio.java.tree.J;

public final class CursorUtil {

    private CursorUtil() {
    }

    /**
     * The cursor of the outermost method body, lambda body or initializer block around the cursor,
     * within its class; empty outside any.
     */
    public static Optional<Cursor> findOuterExecutableBlock(Cursor cursor) {
        Cursor outer = null;
        for (Cursor c = cursor; c != null; c = c.getParent()) {
            Object value = c.getValue();
            if (value instanceof J.ClassDeclaration || value instanceof J.NewClass && ((J.NewClass) value).getBody() != null &&
                                                        c != cursor && isBodyOf(c, cursor)) {
                break;
            }
            Cursor parent = c.getParent();
            if (value instanceof J.Block && parent != null && (parent.getValue() instanceof J.MethodDeclaration ||
                                                               parent.getValue() instanceof J.Lambda || J.Block.isStaticOrInitBlock(c))) {
                outer = c;
            }
        }
        return Optional.ofNullable(outer);
    }

    /**
     * Whether the cursor lies in the anonymous class body of the new-class expression at
     * {@code newClass}, rather than in its arguments.
     */
    private static boolean isBodyOf(Cursor newClass, Cursor cursor) {
        J.Block body = ((J.NewClass) newClass.getValue()).getBody();
        for (Cursor c = cursor; c != null && c != newClass; c = c.getParent()) {
            if (c.getValue() == body) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the tree at the cursor is the initializer of a local variable, not of a field.
     */
    public static boolean isLocalVariableInitializer(Cursor cursor) {
        Cursor variable = cursor.getParent();
        if (variable == null || !(variable.getValue() instanceof J.VariableDeclarations.NamedVariable) ||
            ((J.VariableDeclarations.NamedVariable) variable.getValue()).getInitializer() != cursor.getValue()) {
            return false;
        }
        Cursor declarations = variable.getParentOrThrow();
        Cursor block = declarations.getParent();
        return block != null && block.getValue() instanceof J.Block && block.getParent() != null &&
               !(block.getParent().getValue() instanceof J.ClassDeclaration) && !(block.getParent().getValue() instanceof J.NewClass);
    }
}
