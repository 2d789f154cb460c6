// Stand-in for the org.dorlerio framework's type helpers (the framework can't be had).
package org.dorlerio.java.tree;

import org.jspecify.annotations.Nullable;

public class TypeUtils {
    private TypeUtils() {
    }

    public static boolean isOfClassType(@Nullable JavaType type, String fqn) {
        if (type == JavaType.Primitive.String) {
            return "java.lang.String".equals(fqn);
        }
        return type instanceof JavaType.FullyQualified && ((JavaType.FullyQualified) type).getFullyQualifiedName().equals(fqn);
    }

    public static boolean isAssignableTo(String fqn, @Nullable JavaType type) {
        if (isOfClassType(type, fqn)) {
            return true;
        }
        if (type instanceof JavaType.FullyQualified) {
            JavaType.FullyQualified fq = (JavaType.FullyQualified) type;
            if (isAssignableTo(fqn, fq.getSupertype())) {
                return true;
            }
            for (JavaType.FullyQualified i : fq.getInterfaces()) {
                if (isAssignableTo(fqn, i)) {
                    return true;
                }
            }
        }
        return false;
    }
}
