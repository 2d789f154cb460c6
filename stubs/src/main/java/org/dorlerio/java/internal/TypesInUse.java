// Stand-in for the org.dorlerio framework's types-in-use index (the framework can't be had): the
// types, methods and variables a Java source file refers to.
package org.dorlerio.java.internal;

import lombok.Value;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.MethodCall;

import java.util.LinkedHashSet;
import java.util.Set;

@Value
public class TypesInUse {
    Set<JavaType> typesInUse;
    Set<JavaType.Method> usedMethods;
    Set<JavaType.Variable> variables;

    public static TypesInUse build(J.CompilationUnit cu) {
        TypesInUse used = new TypesInUse(new LinkedHashSet<>(), new LinkedHashSet<>(), new LinkedHashSet<>());
        new JavaIsoVisitor<Integer>() {
            @Override
            public <T extends J> T visitChildren(T tree, Integer p) {
                if (tree instanceof Expression) {
                    used.add(((Expression) tree).getType());
                }
                if (tree instanceof MethodCall && ((MethodCall) tree).getMethodType() != null) {
                    JavaType.Method m = ((MethodCall) tree).getMethodType();
                    used.usedMethods.add(m);
                    used.add(m.getDeclaringType());
                }
                if (tree instanceof J.VariableDeclarations) {
                    used.add(((J.VariableDeclarations) tree).getType());
                }
                return super.visitChildren(tree, p);
            }

            @Override
            public J.Identifier visitIdentifier(J.Identifier identifier, Integer p) {
                used.add(identifier.getType());
                if (identifier.getFieldType() != null) {
                    used.variables.add(identifier.getFieldType());
                }
                return identifier;
            }
        }.visit(cu, 0);
        return used;
    }

    private void add(JavaType type) {
        while (type instanceof JavaType.Array) {
            type = ((JavaType.Array) type).getElemType();
        }
        if (type instanceof JavaType.FullyQualified || type == JavaType.Primitive.String) {
            typesInUse.add(type);
        }
    }
}
