// Stand-in for the org.dorlerio framework's Java syntax tree (the framework can't be had). The
// node types the project names are real classes with the members it calls; every other construct
// (if, loops, try, switch, casts, ...) is an Other node that keeps its text and its child trees.
package org.dorlerio.java.tree;

import lombok.EqualsAndHashCode;
import lombok.Value;
import lombok.With;
import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.JavaParser;
import org.dorlerio.java.internal.JavaPrinter;
import org.dorlerio.java.internal.TypesInUse;
import org.dorlerio.marker.Markers;
import org.jspecify.annotations.Nullable;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("unchecked")
public interface J extends Tree {
    Space getPrefix();

    J withPrefix(Space prefix);

    /**
     * Null only for leaves, which print from their own fields.
     */
    @Nullable Layout getLayout();

    J withLayout(@Nullable Layout layout);

    /**
     * The child trees in source order; a list stands for a list of children.
     */
    default List<@Nullable Object> parts() {
        return List.of();
    }

    default J withParts(List<@Nullable Object> parts) {
        return this;
    }

    <P> J acceptJava(JavaIsoVisitor<P> v, P p);

    @Override
    default <P> @Nullable Tree accept(TreeVisitor<?, P> v, P p) {
        return v instanceof JavaIsoVisitor ? acceptJava((JavaIsoVisitor<P>) v, p) : this;
    }

    default Coordinates getCoordinates() {
        return new Coordinates(this, Coordinates.Mode.REPLACE);
    }

    default String print() {
        return JavaPrinter.print(this);
    }

    static List<@Nullable Object> parts(@Nullable Object... parts) {
        return Arrays.asList(parts);
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class CompilationUnit implements JavaSourceFile {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        Path sourcePath;
        List<J> members;
        @Nullable Layout layout;
        /**
         * The parser that made this file, so templates resolve types as the file does.
         */
        @Nullable JavaParser parser;

        @Override
        public String printAll() {
            return print();
        }

        @Override
        public TypesInUse getTypesInUse() {
            return TypesInUse.build(this);
        }

        public List<Import> getImports() {
            return members.stream().filter(Import.class::isInstance).map(Import.class::cast).toList();
        }

        @Override
        public List<Object> parts() {
            return J.parts(members);
        }

        @Override
        public J withParts(List<Object> p) {
            return withMembers((List<J>) p.get(0));
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitCompilationUnit(this, p);
        }
    }

    /**
     * An import: its whole text is the layout's one gap.
     */
    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class Import implements Statement {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        String typeName;
        boolean statik;
        @Nullable Layout layout;

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitChildren(this, p);
        }
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class ClassDeclaration implements Statement {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        List<J> leading;
        Identifier name;
        List<J> header;
        Block body;
        JavaType.@Nullable FullyQualified type;
        @Nullable Layout layout;

        @Override
        public List<Object> parts() {
            return J.parts(leading, name, header, body);
        }

        @Override
        public J withParts(List<Object> p) {
            return withLeading((List<J>) p.get(0)).withName((Identifier) p.get(1)).withHeader((List<J>) p.get(2)).withBody((Block) p.get(3));
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitClassDeclaration(this, p);
        }
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class MethodDeclaration implements Statement {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        List<J> leading;
        Identifier name;
        List<Statement> parameters;
        @Nullable List<NameTree> throws_;
        @Nullable Block body;
        JavaType.@Nullable Method methodType;
        boolean constructor;
        @Nullable Layout layout;

        public String getSimpleName() {
            return name.getSimpleName();
        }

        public @Nullable List<NameTree> getThrows() {
            return throws_;
        }

        public MethodDeclaration withThrows(@Nullable List<NameTree> throws_) {
            return withThrows_(throws_);
        }

        public List<Modifier> getModifiers() {
            return leading.stream().filter(Modifier.class::isInstance).map(Modifier.class::cast).toList();
        }

        @Override
        public List<@Nullable Object> parts() {
            return J.parts(leading, name, parameters, throws_, body);
        }

        @Override
        public J withParts(List<@Nullable Object> p) {
            return withLeading((List<J>) p.get(0)).withName((Identifier) p.get(1)).withParameters((List<Statement>) p.get(2))
                    .withThrows_((List<NameTree>) p.get(3)).withBody((Block) p.get(4));
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitMethodDeclaration(this, p);
        }
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class Block implements Statement {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        List<Statement> statements;
        @Nullable Layout layout;

        /**
         * Whether the cursor is at a static or instance initializer: a block directly in a class
         * body.
         */
        public static boolean isStaticOrInitBlock(Cursor cursor) {
            Cursor parent = cursor.getParent();
            return cursor.getValue() instanceof Block && parent != null && parent.getValue() instanceof Block &&
                   parent.getParent() != null && (parent.getParent().getValue() instanceof ClassDeclaration ||
                                                  parent.getParent().getValue() instanceof NewClass);
        }

        @Override
        public List<Object> parts() {
            return J.parts(statements);
        }

        @Override
        public J withParts(List<Object> p) {
            return withStatements((List<Statement>) p.get(0));
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitBlock(this, p);
        }
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class VariableDeclarations implements Statement {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        List<J> leading;
        @Nullable J typeExpression;
        List<NamedVariable> variables;
        @Nullable JavaType type;
        @Nullable Layout layout;

        @Override
        public List<@Nullable Object> parts() {
            return J.parts(leading, typeExpression, variables);
        }

        @Override
        public J withParts(List<@Nullable Object> p) {
            return withLeading((List<J>) p.get(0)).withTypeExpression((J) p.get(1)).withVariables((List<NamedVariable>) p.get(2));
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitVariableDeclarations(this, p);
        }

        @Value
        @With
        @EqualsAndHashCode(onlyExplicitlyIncluded = true)
        public static class NamedVariable implements J {
            @EqualsAndHashCode.Include
            UUID id;
            Space prefix;
            Markers markers;
            Identifier name;
            @Nullable Expression initializer;
            JavaType.@Nullable Variable variableType;
            @Nullable Layout layout;

            public String getSimpleName() {
                return name.getSimpleName();
            }

            @Override
            public List<@Nullable Object> parts() {
                return J.parts(name, initializer);
            }

            @Override
            public J withParts(List<@Nullable Object> p) {
                return withName((Identifier) p.get(0)).withInitializer((Expression) p.get(1));
            }

            @Override
            public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
                return v.visitVariable(this, p);
            }
        }
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class MethodInvocation implements Statement, MethodCall {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        @Nullable Expression select;
        Identifier name;
        List<Expression> arguments;
        JavaType.@Nullable Method methodType;
        @Nullable JavaType type;
        @Nullable Layout layout;

        public String getSimpleName() {
            return name.getSimpleName();
        }

        @Override
        public List<@Nullable Object> parts() {
            return J.parts(select, name, arguments);
        }

        @Override
        public J withParts(List<@Nullable Object> p) {
            return withSelect((Expression) p.get(0)).withName((Identifier) p.get(1)).withArguments((List<Expression>) p.get(2));
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitMethodInvocation(this, p);
        }
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class NewClass implements Statement, MethodCall {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        @Nullable Expression enclosing;
        @Nullable J clazz;
        List<Expression> arguments;
        @Nullable Block body;
        JavaType.@Nullable Method constructorType;
        @Nullable JavaType type;
        @Nullable Layout layout;

        @Override
        public JavaType.@Nullable Method getMethodType() {
            return constructorType;
        }

        @Override
        public List<@Nullable Object> parts() {
            return J.parts(enclosing, clazz, arguments, body);
        }

        @Override
        public J withParts(List<@Nullable Object> p) {
            return withEnclosing((Expression) p.get(0)).withClazz((J) p.get(1)).withArguments((List<Expression>) p.get(2)).withBody((Block) p.get(3));
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitNewClass(this, p);
        }
    }

    /**
     * A name: a variable, a method name, or (as the stand-in keeps them) a whole type as written;
     * a parameterized type is an Other node of its raw type and its type arguments.
     */
    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class Identifier implements Expression, NameTree {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        List<?> annotations;
        String simpleName;
        @Nullable JavaType type;
        JavaType.@Nullable Variable fieldType;

        @Override
        public @Nullable Layout getLayout() {
            return null;
        }

        @Override
        public J withLayout(@Nullable Layout layout) {
            return this;
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitIdentifier(this, p);
        }
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class Literal implements Expression {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        @Nullable Object value;
        String valueSource;
        JavaType.@Nullable Primitive type;

        @Override
        public @Nullable Layout getLayout() {
            return null;
        }

        @Override
        public J withLayout(@Nullable Layout layout) {
            return this;
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitChildren(this, p);
        }
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class Binary implements Expression {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        Expression left;
        Type operator;
        Expression right;
        @Nullable JavaType type;
        @Nullable Layout layout;

        public enum Type {
            Addition, Subtraction, Multiplication, Division, Modulo, LessThan, GreaterThan, LessThanOrEqual,
            GreaterThanOrEqual, Equal, NotEqual, BitAnd, BitOr, BitXor, LeftShift, RightShift, UnsignedRightShift, Or, And
        }

        @Override
        public List<Object> parts() {
            return J.parts(left, right);
        }

        @Override
        public J withParts(List<Object> p) {
            return withLeft((Expression) p.get(0)).withRight((Expression) p.get(1));
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitChildren(this, p);
        }
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class Unary implements Statement, Expression {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        Type operator;
        Expression expression;
        @Nullable JavaType type;
        @Nullable Layout layout;

        public enum Type {
            PreIncrement, PreDecrement, PostIncrement, PostDecrement, Positive, Negative, Complement, Not
        }

        @Override
        public List<Object> parts() {
            return J.parts(expression);
        }

        @Override
        public J withParts(List<Object> p) {
            return withExpression((Expression) p.get(0));
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitUnary(this, p);
        }
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class Assignment implements Statement, Expression {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        Expression variable;
        Expression assignment;
        @Nullable JavaType type;
        @Nullable Layout layout;

        @Override
        public List<Object> parts() {
            return J.parts(variable, assignment);
        }

        @Override
        public J withParts(List<Object> p) {
            return withVariable((Expression) p.get(0)).withAssignment((Expression) p.get(1));
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitAssignment(this, p);
        }
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class AssignmentOperation implements Statement, Expression {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        Expression variable;
        Expression assignment;
        @Nullable JavaType type;
        @Nullable Layout layout;

        @Override
        public List<Object> parts() {
            return J.parts(variable, assignment);
        }

        @Override
        public J withParts(List<Object> p) {
            return withVariable((Expression) p.get(0)).withAssignment((Expression) p.get(1));
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitAssignmentOperation(this, p);
        }
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class FieldAccess implements Expression {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        Expression target;
        Identifier name;
        @Nullable JavaType type;
        @Nullable Layout layout;

        public String getSimpleName() {
            return name.getSimpleName();
        }

        @Override
        public List<Object> parts() {
            return J.parts(target, name);
        }

        @Override
        public J withParts(List<Object> p) {
            return withTarget((Expression) p.get(0)).withName((Identifier) p.get(1));
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitChildren(this, p);
        }
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class Return implements Statement {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        @Nullable Expression expression;
        @Nullable Layout layout;

        @Override
        public List<@Nullable Object> parts() {
            return J.parts(expression);
        }

        @Override
        public J withParts(List<@Nullable Object> p) {
            return withExpression((Expression) p.get(0));
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitChildren(this, p);
        }
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class NewArray implements Expression {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        @Nullable J typeExpression;
        List<ArrayDimension> dimensions;
        @Nullable List<Expression> initializer;
        @Nullable JavaType type;
        @Nullable Layout layout;

        @Override
        public List<@Nullable Object> parts() {
            return J.parts(typeExpression, dimensions, initializer);
        }

        @Override
        public J withParts(List<@Nullable Object> p) {
            return withTypeExpression((J) p.get(0)).withDimensions((List<ArrayDimension>) p.get(1)).withInitializer((List<Expression>) p.get(2));
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitChildren(this, p);
        }
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class ArrayDimension implements J {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        @Nullable Expression index;
        @Nullable Layout layout;

        @Override
        public List<@Nullable Object> parts() {
            return J.parts(index);
        }

        @Override
        public J withParts(List<@Nullable Object> p) {
            return withIndex((Expression) p.get(0));
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitChildren(this, p);
        }
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class Lambda implements Expression {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        Parameters parameters;
        J body;
        @Nullable JavaType type;
        @Nullable Layout layout;

        @Override
        public List<Object> parts() {
            return J.parts(parameters, body);
        }

        @Override
        public J withParts(List<Object> p) {
            return withParameters((Parameters) p.get(0)).withBody((J) p.get(1));
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitLambda(this, p);
        }

        @Value
        @With
        @EqualsAndHashCode(onlyExplicitlyIncluded = true)
        public static class Parameters implements J {
            @EqualsAndHashCode.Include
            UUID id;
            Space prefix;
            Markers markers;
            List<J> parameters;
            @Nullable Layout layout;

            @Override
            public List<Object> parts() {
                return J.parts(parameters);
            }

            @Override
            public J withParts(List<Object> p) {
                return withParameters((List<J>) p.get(0));
            }

            @Override
            public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
                return v.visitChildren(this, p);
            }
        }
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class Annotation implements Expression {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        J annotationType;
        @Nullable List<Expression> arguments;
        @Nullable Layout layout;

        @Override
        public @Nullable JavaType getType() {
            return annotationType instanceof Identifier ? ((Identifier) annotationType).getType() : null;
        }

        @Override
        public List<@Nullable Object> parts() {
            return J.parts(annotationType, arguments);
        }

        @Override
        public J withParts(List<@Nullable Object> p) {
            return withAnnotationType((J) p.get(0)).withArguments((List<Expression>) p.get(1));
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitAnnotation(this, p);
        }
    }

    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class Modifier implements J {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        String keyword;
        Type type;

        public enum Type {
            Default, Public, Protected, Private, Abstract, Static, Final, Sealed, NonSealed, Transient, Volatile,
            Synchronized, Native, Strictfp, LanguageExtension
        }

        public static boolean hasModifier(Collection<Modifier> modifiers, Type type) {
            return modifiers.stream().anyMatch(m -> m.getType() == type);
        }

        @Override
        public @Nullable Layout getLayout() {
            return null;
        }

        @Override
        public J withLayout(@Nullable Layout layout) {
            return this;
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitChildren(this, p);
        }
    }

    /**
     * Any other construct, as an expression or a statement: its text and child trees, in order.
     */
    @Value
    @With
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    class Other implements Statement, Expression, NameTree {
        @EqualsAndHashCode.Include
        UUID id;
        Space prefix;
        Markers markers;
        List<J> children;
        @Nullable JavaType type;
        @Nullable Layout layout;

        @Override
        public List<Object> parts() {
            return new ArrayList<>(children);
        }

        @Override
        public J withParts(List<Object> p) {
            return withChildren((List<J>) (List<?>) p);
        }

        @Override
        public <P> J acceptJava(JavaIsoVisitor<P> v, P p) {
            return v.visitChildren(this, p);
        }
    }
}
