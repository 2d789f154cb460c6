// Stand-in detail of the org.dorlerio framework's Java parser (the framework can't be had): turns
// what JavaParser's symbol solver resolves into JavaType. What doesn't resolve stays null, as a
// missing classpath entry would leave it.
package org.dorlerio.java.internal;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.resolution.Resolvable;
import com.github.javaparser.resolution.declarations.ResolvedMethodLikeDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedReferenceTypeDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedValueDeclaration;
import com.github.javaparser.resolution.types.ResolvedType;
import org.dorlerio.java.tree.Flag;
import org.dorlerio.java.tree.JavaType;
import org.jspecify.annotations.Nullable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class TypeMapping {
    private final Map<String, JavaType.Class> classes = new HashMap<>();

    public static <T> @Nullable T safe(Supplier<T> resolution) {
        try {
            return resolution.get();
        } catch (Throwable e) {
            return null;
        }
    }

    public @Nullable JavaType type(@Nullable ResolvedType t) {
        if (t == null) {
            return null;
        }
        if (t.isPrimitive()) {
            String name = t.asPrimitive().describe();
            return JavaType.Primitive.valueOf(name.substring(0, 1).toUpperCase() + name.substring(1));
        }
        if (t.isVoid()) {
            return JavaType.Primitive.Void;
        }
        if (t.isNull()) {
            return JavaType.Primitive.Null;
        }
        if (t.isArray()) {
            JavaType elem = type(t.asArrayType().getComponentType());
            return elem == null ? null : new JavaType.Array(elem);
        }
        if (t.isReferenceType()) {
            return t.asReferenceType().getTypeDeclaration().map(this::fq).orElse(null);
        }
        if (t.isTypeVariable() || t.isWildcard()) {
            ResolvedType erased = safe(t::erasure);
            return erased == null || erased == t ? null : type(erased);
        }
        return null;
    }

    public JavaType.FullyQualified fq(ResolvedReferenceTypeDeclaration d) {
        String pkg = safe(d::getPackageName);
        String cls = safe(d::getClassName);
        String fqn = cls == null ? d.getName() : pkg == null || pkg.isEmpty() ? cls.replace('.', '$') : pkg + "." + cls.replace('.', '$');
        JavaType.Class c = classes.get(fqn);
        if (c == null) {
            Boolean isInterface = safe(d::isInterface);
            c = new JavaType.Class(fqn, Boolean.TRUE.equals(isInterface), () -> {
                List<JavaType.FullyQualified> ancestors = new ArrayList<>();
                List<com.github.javaparser.resolution.types.ResolvedReferenceType> direct = safe(() -> d.getAncestors(true));
                if (direct != null) {
                    for (com.github.javaparser.resolution.types.ResolvedReferenceType a : direct) {
                        a.getTypeDeclaration().map(this::fq).ifPresent(ancestors::add);
                    }
                }
                return ancestors;
            });
            classes.put(fqn, c);
        }
        return c;
    }

    public JavaType.@Nullable Method method(@Nullable ResolvedMethodLikeDeclaration m) {
        if (m == null) {
            return null;
        }
        ResolvedReferenceTypeDeclaration declaring = safe(m::declaringType);
        if (declaring == null) {
            return null;
        }
        JavaType.FullyQualified declaringType = fq(declaring);
        boolean constructor = m instanceof com.github.javaparser.resolution.declarations.ResolvedConstructorDeclaration;
        List<JavaType> parameterTypes = new ArrayList<>();
        List<String> parameterNames = new ArrayList<>();
        for (int i = 0; i < m.getNumberOfParams(); i++) {
            int n = i;
            JavaType t = type(safe(() -> m.getParam(n).getType()));
            parameterTypes.add(t == null ? JavaType.Unknown.INSTANCE : t);
            String name = safe(() -> m.getParam(n).getName());
            parameterNames.add(name == null ? "arg" + i : name);
        }
        JavaType returnType = constructor ? declaringType :
                type(safe(() -> ((com.github.javaparser.resolution.declarations.ResolvedMethodDeclaration) m).getReturnType()));
        return new JavaType.Method(declaringType, constructor ? "<constructor>" : m.getName(), returnType,
                parameterTypes, parameterNames);
    }

    public JavaType.@Nullable Variable variable(@Nullable ResolvedValueDeclaration v) {
        if (v == null) {
            return null;
        }
        JavaType type = type(safe(v::getType));
        Set<Flag> flags = EnumSet.noneOf(Flag.class);
        JavaType owner = null;
        if (v.isField()) {
            owner = safe(() -> fq((ResolvedReferenceTypeDeclaration) v.asField().declaringType()));
            if (Boolean.TRUE.equals(safe(() -> v.asField().isStatic()))) {
                flags.add(Flag.Static);
            }
        } else {
            // A local or parameter belongs to the method that declares it.
            Node decl = safe(() -> v.toAst().orElse(null));
            CallableDeclaration<?> callable = decl == null ? null : decl.findAncestor(CallableDeclaration.class).orElse(null);
            owner = callable instanceof Resolvable ? method(safe(() -> (ResolvedMethodLikeDeclaration) ((Resolvable<?>) callable).resolve())) : null;
        }
        return new JavaType.Variable(v.getName(), owner, type, flags);
    }
}
