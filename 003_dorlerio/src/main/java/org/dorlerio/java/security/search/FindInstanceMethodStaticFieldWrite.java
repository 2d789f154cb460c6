/*
 * Marks writes to static fields made inside instance methods. The returned visitor hooks three
 * node kinds (plain assignments, compound assignments and unary operators), and each hook visits
 * children first, then applies the same two tests: the written target resolves to a static field,
 * and the innermost enclosing method is neither static nor a constructor. Hits are returned
 * wrapped by SearchResult.found with the shared MESSAGE, and any other node is returned unchanged.
 */
package org.dorlerio.java.security.search;

import java.util.Collections;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.Flag;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.marker.SearchResult;

/**
 * Finds assignments, compound assignments, and increment/decrement operators that
 * write to a {@code static} field from inside a non-{@code static} instance method.
 * Mutating shared static state from an instance method races across instances and
 * obscures ownership of the state. Per Sonar S2696, in most cases the containing
 * method should be made {@code static}, or the state moved behind a thread-safe
 * accessor.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindInstanceMethodStaticFieldWrite extends Recipe {

    String displayName = "Find writes to static fields from instance methods";

    String description = "Finds assignments, compound assignments (`+=`, `-=`, ...), and `++`/`--` " +
               "operators that target a `static` field from inside a non-`static` instance " +
               "method. Such writes race across instances and obscure ownership of the state; " +
               "per Sonar S2696 the method should be made `static` or the state guarded by a " +
               "thread-safe accessor.";

    Set<String> tags = Collections.singleton("RSPEC-S2696");

    private static final String MESSAGE = "Instance method writes to a static field. " +
            "Static state mutated from an instance method is shared across instances and is " +
            "not inherently thread-safe; make the method `static` or move the state behind a " +
            "thread-safe accessor.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // No precondition wraps this visitor, so every source file is traversed, unlike recipes
        // gated by UsesMethod.
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Assignment visitAssignment(J.Assignment assignment, ExecutionContext ctx) {
                // Visiting children first means nested writes are also marked; in `a = b = 1` with
                // both static, the inner `b = 1` is found before the outer assignment.
                J.Assignment a = super.visitAssignment(assignment, ctx);
                if (writesStaticField(a.getVariable()) && enclosingMethodIsInstance(getCursor())) {
                    return SearchResult.found(a, MESSAGE);
                }
                return a;
            }

            @Override
            public J.AssignmentOperation visitAssignmentOperation(J.AssignmentOperation assignOp, ExecutionContext ctx) {
                J.AssignmentOperation a = super.visitAssignmentOperation(assignOp, ctx);
                if (writesStaticField(a.getVariable()) && enclosingMethodIsInstance(getCursor())) {
                    return SearchResult.found(a, MESSAGE);
                }
                return a;
            }

            @Override
            public J.Unary visitUnary(J.Unary unary, ExecutionContext ctx) {
                J.Unary u = super.visitUnary(unary, ctx);
                // The operator is tested first because negation, logical not and similar unary
                // forms also carry an expression but never write to it.
                if (isIncrementOrDecrement(u.getOperator()) &&
                    writesStaticField(u.getExpression()) &&
                    enclosingMethodIsInstance(getCursor())) {
                    return SearchResult.found(u, MESSAGE);
                }
                return u;
            }
        };
    }

    /**
     * Only bare identifiers and `x.name` accesses are recognised; any other target shape yields
     * null and therefore false.
     */
    private static boolean writesStaticField(Expression target) {
        JavaType.Variable fieldType = null;
        if (target instanceof J.Identifier) {
            fieldType = ((J.Identifier) target).getFieldType();
        } else if (target instanceof J.FieldAccess) {
            fieldType = ((J.FieldAccess) target).getName().getFieldType();
        }
        // A missing field type, such as when attribution did not resolve the name, counts as not
        // static, so unresolved code is never flagged.
        return fieldType != null && fieldType.hasFlags(Flag.Static);
    }

    private static boolean enclosingMethodIsInstance(Cursor cursor) {
        // Use the innermost enclosing method: a static write inside an anonymous
        // inner class's instance method belongs to that method, not the outer one.
        J.MethodDeclaration enclosing = cursor.firstEnclosing(J.MethodDeclaration.class);
        // Writes in initializer blocks or field initializers have no enclosing method declaration
        // and return false, as do constructor bodies.
        return enclosing != null &&
               !enclosing.isConstructor() &&
               !J.Modifier.hasModifier(enclosing.getModifiers(), J.Modifier.Type.Static);
    }

    /**
     * Compound forms like `+=` arrive through visitAssignmentOperation instead, so only the four
     * ++/-- types are needed here.
     */
    private static boolean isIncrementOrDecrement(J.Unary.Type operator) {
        return operator == J.Unary.Type.PreIncrement ||
               operator == J.Unary.Type.PreDecrement ||
               operator == J.Unary.Type.PostIncrement ||
               operator == J.Unary.Type.PostDecrement;
    }
}
