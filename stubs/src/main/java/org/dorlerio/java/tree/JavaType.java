// Stand-in for the org.dorlerio framework's Java type attribution (the framework can't be had).
// Types come from JavaParser's symbol solver; see org.dorlerio.java.internal.TypeMapping.
package org.dorlerio.java.tree;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;
import lombok.With;
import org.jspecify.annotations.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public interface JavaType {

    enum Primitive implements JavaType {
        Boolean, Byte, Char, Double, Float, Int, Long, Short, Void, String, Null, None;

        public java.lang.String getKeyword() {
            return this == String ? "java.lang.String" : name().toLowerCase();
        }
    }

    abstract class FullyQualified implements JavaType {
        /**
         * Nested types are written with {@code $}, as in {@code a.b.Outer$Inner}.
         */
        public abstract java.lang.String getFullyQualifiedName();

        public abstract @Nullable FullyQualified getSupertype();

        public abstract List<FullyQualified> getInterfaces();

        @Override
        public boolean equals(Object o) {
            return o instanceof FullyQualified && getFullyQualifiedName().equals(((FullyQualified) o).getFullyQualifiedName());
        }

        @Override
        public int hashCode() {
            return getFullyQualifiedName().hashCode();
        }

        @Override
        public java.lang.String toString() {
            return getFullyQualifiedName();
        }
    }

    /**
     * A class whose supertypes are resolved only when asked for.
     */
    class Class extends FullyQualified {
        @Getter
        private final java.lang.String fullyQualifiedName;
        private final Supplier<List<FullyQualified>> ancestry;
        private @Nullable List<FullyQualified> ancestors;
        @Getter
        private final boolean isInterface;

        public Class(java.lang.String fullyQualifiedName, boolean isInterface, Supplier<List<FullyQualified>> ancestry) {
            this.fullyQualifiedName = fullyQualifiedName;
            this.isInterface = isInterface;
            this.ancestry = ancestry;
        }

        private List<FullyQualified> ancestors() {
            if (ancestors == null) {
                ancestors = Collections.emptyList();
                ancestors = ancestry.get();
            }
            return ancestors;
        }

        @Override
        public @Nullable FullyQualified getSupertype() {
            return ancestors().stream().filter(a -> !(a instanceof Class) || !((Class) a).isInterface).findFirst().orElse(null);
        }

        @Override
        public List<FullyQualified> getInterfaces() {
            return ancestors().stream().filter(a -> a instanceof Class && ((Class) a).isInterface).toList();
        }
    }

    /**
     * A class known only by name.
     */
    class ShallowClass extends Class {
        private ShallowClass(java.lang.String fullyQualifiedName) {
            super(fullyQualifiedName, false, Collections::emptyList);
        }

        public static ShallowClass build(java.lang.String fullyQualifiedName) {
            return new ShallowClass(fullyQualifiedName);
        }
    }

    @Value
    class Array implements JavaType {
        JavaType elemType;
    }

    @Value
    @With
    class Method implements JavaType {
        FullyQualified declaringType;
        java.lang.String name;
        @Nullable JavaType returnType;
        List<JavaType> parameterTypes;
        List<java.lang.String> parameterNames;

        public boolean isConstructor() {
            return "<constructor>".equals(name);
        }
    }

    @Value
    class Variable implements JavaType {
        java.lang.String name;
        @Nullable JavaType owner;
        @Nullable JavaType type;
        @EqualsAndHashCode.Exclude
        @Getter(AccessLevel.NONE)
        Set<Flag> flags;

        public boolean hasFlags(Flag... test) {
            return flags.containsAll(test.length == 0 ? EnumSet.noneOf(Flag.class) : Arrays.asList(test));
        }
    }

    final class Unknown implements JavaType {
        public static final Unknown INSTANCE = new Unknown();

        private Unknown() {
        }
    }
}
