// Stand-in for the org.dorlerio framework's Java templates (the framework can't be had). The
// template's code, with each #{any(Type)} or #{any()} standing for a parameter of that type, is
// parsed with JavaParser in a small class beside the file's imports; the trees it yields take the
// parameters' trees in place of the placeholders, the indentation of where they go, and are put at
// the coordinates within the tree the cursor points at, which apply gives back changed.
package org.dorlerio.java;

import org.dorlerio.Cursor;
import org.dorlerio.java.internal.TreeEdits;
import org.dorlerio.java.tree.Coordinates;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Space;
import org.dorlerio.java.tree.Statement;
import org.jspecify.annotations.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public class JavaTemplate {
    private static final Pattern PARAMETER = Pattern.compile("#\\{any\\(([^)]*)\\)}");

    private final String code;
    private final Set<String> imports;
    private final JavaParser.@Nullable Builder parser;

    private JavaTemplate(String code, Set<String> imports, JavaParser.@Nullable Builder parser) {
        this.code = code;
        this.imports = imports;
        this.parser = parser;
    }

    public static Builder builder(String code) {
        return new Builder(code);
    }

    public static <J2 extends J> J2 apply(String code, Cursor cursor, Coordinates coordinates, Object... parameters) {
        return builder(code).build().apply(cursor, coordinates, parameters);
    }

    public static class Builder {
        private final String code;
        private final Set<String> imports = new LinkedHashSet<>();
        private JavaParser.@Nullable Builder parser;

        private Builder(String code) {
            this.code = code;
        }

        /**
         * Types resolve as in the file the template goes into; this stand-in always does so.
         */
        public Builder contextSensitive() {
            return this;
        }

        public Builder imports(String... fullyQualifiedNames) {
            imports.addAll(Arrays.asList(fullyQualifiedNames));
            return this;
        }

        public Builder javaParser(JavaParser.Builder parser) {
            this.parser = parser;
            return this;
        }

        public JavaTemplate build() {
            return new JavaTemplate(code, imports, parser);
        }
    }

    /**
     * Whether the tree at the cursor reads as this template's code, whitespace aside.
     */
    public boolean matches(Cursor cursor) {
        return normalize(((J) cursor.getValue()).print()).equals(normalize(code));
    }

    private static String normalize(String code) {
        return code.replaceAll("\\s+", "").replaceAll(";$", "");
    }

    public <J2 extends J> J2 apply(Cursor cursor, Coordinates coordinates, Object... parameters) {
        J root = cursor.getValue();
        J target = coordinates.getTree();
        Coordinates.Mode mode = coordinates.getMode();
        boolean statements = mode != Coordinates.Mode.REPLACE_ARGUMENTS && code.trim().matches("(?s).*[;}]$");
        boolean members = statements && target instanceof J.Block && isClassBody(cursor, (J.Block) target);

        List<J> made = parse(cursor, statements, members, parameters);
        switch (mode) {
            case REPLACE_ARGUMENTS:
                return (J2) TreeEdits.replace(root, target.getId(), t -> List.of(((J.MethodInvocation) t)
                        .withArguments((List<Expression>) (List<?>) withFirstPrefix(made, ((J.MethodInvocation) t).getArguments()))));
            case FIRST_STATEMENT:
            case LAST_STATEMENT:
                return (J2) TreeEdits.replace(root, target.getId(), t -> {
                    J.Block block = (J.Block) t;
                    String outer = lineIndent(cursor);
                    // Class members stand apart by a blank line.
                    List<Statement> inserted = (List<Statement>) (List<?>) indented(made, blockIndent(block, outer), members ? "\n\n" : "\n");
                    List<Statement> all = new ArrayList<>(block.getStatements());
                    all.addAll(mode == Coordinates.Mode.FIRST_STATEMENT ? 0 : all.size(), inserted);
                    J.Block changed = block.withStatements(all);
                    return List.of(block.getStatements().isEmpty() ? closedOnOwnLine(changed, outer) : changed);
                });
            case BEFORE:
            case AFTER:
                return (J2) TreeEdits.replace(root, target.getId(), t -> {
                    List<J> all = new ArrayList<>(indented(made, t.getPrefix().getIndent(), "\n"));
                    all.add(mode == Coordinates.Mode.BEFORE ? all.size() : 0, t);
                    return all;
                });
            default:
                return (J2) TreeEdits.replace(root, target.getId(), t -> {
                    if (!statements) {
                        return List.of(made.get(0).withPrefix(t.getPrefix()));
                    }
                    List<J> all = new ArrayList<>(indented(made, t.getPrefix().getIndent(), "\n"));
                    all.set(0, all.get(0).withPrefix(t.getPrefix()));
                    return all;
                });
        }
    }

    private static boolean isClassBody(Cursor cursor, J.Block block) {
        for (Cursor c = cursor; c != null; c = c.getParent()) {
            Object v = c.getValue();
            if (v instanceof J.ClassDeclaration) {
                return ((J.ClassDeclaration) v).getBody().getId().equals(block.getId());
            } else if (v instanceof J.NewClass) {
                return ((J.NewClass) v).getBody() != null && ((J.NewClass) v).getBody().getId().equals(block.getId());
            } else if (v instanceof J && !(v instanceof J.Block)) {
                return false;
            }
        }
        return false;
    }

    /**
     * The indentation of a block's statements: that of its first one, else one level in from the
     * closing brace, or from the line the block is on when its brace closes it there, as in {@code {}}.
     */
    private static String blockIndent(J.Block block, String outer) {
        if (!block.getStatements().isEmpty()) {
            return block.getStatements().get(0).getPrefix().getIndent();
        }
        String close = closeGap(block);
        int nl = close.lastIndexOf('\n');
        return (nl < 0 ? outer : close.substring(nl + 1).replaceAll("\\S.*", "")) + "    ";
    }

    /**
     * An empty block that closed on the line it opened gets its closing brace on a line of its own.
     */
    private static J.Block closedOnOwnLine(J.Block block, String outer) {
        String close = closeGap(block);
        if (block.getLayout() == null || close.contains("\n")) {
            return block;
        }
        List<String> gaps = new ArrayList<>(block.getLayout().getGaps());
        gaps.set(gaps.size() - 1, "\n" + outer + close.trim());
        return (J.Block) block.withLayout(block.getLayout().withGaps(gaps));
    }

    private static String closeGap(J.Block block) {
        return block.getLayout() == null ? "" : block.getLayout().getGaps().get(block.getLayout().getGaps().size() - 1);
    }

    /**
     * The indentation of the line the tree at the cursor starts on.
     */
    private static String lineIndent(Cursor cursor) {
        for (Cursor c = cursor; c != null; c = c.getParent()) {
            if (c.getValue() instanceof J && ((J) c.getValue()).getPrefix().print().contains("\n")) {
                return ((J) c.getValue()).getPrefix().getIndent();
            }
        }
        return "";
    }

    private static List<J> indented(List<J> trees, String indent, String lineBreaks) {
        List<J> out = new ArrayList<>();
        for (J tree : trees) {
            out.add(TreeEdits.indent(tree.withPrefix(Space.EMPTY), indent).withPrefix(Space.format(lineBreaks + indent)));
        }
        return out;
    }

    private static List<J> withFirstPrefix(List<J> trees, List<? extends J> replaced) {
        if (trees.isEmpty() || replaced.isEmpty()) {
            return trees;
        }
        List<J> out = new ArrayList<>(trees);
        out.set(0, out.get(0).withPrefix(replaced.get(0).getPrefix()));
        return out;
    }

    /**
     * Parses the code and gives the statements, class members or expressions it holds, with the
     * parameters' trees in place of their placeholders.
     */
    private List<J> parse(Cursor cursor, boolean statements, boolean members, Object[] parameters) {
        StringBuilder source = new StringBuilder();
        J.CompilationUnit cu = cursor.firstEnclosing(J.CompilationUnit.class);
        if (cu != null) {
            cu.getImports().forEach(i -> source.append(i.print().trim()).append('\n'));
        }
        imports.forEach(i -> source.append("import ").append(i).append(";\n"));
        StringBuilder params = new StringBuilder();
        Matcher m = PARAMETER.matcher(code);
        StringBuilder body = new StringBuilder();
        int n = 0;
        while (m.find()) {
            String type = m.group(1).isEmpty() && n < parameters.length ? typeOf(parameters[n]) : m.group(1);
            params.append(n == 0 ? "" : ", ").append(type.isEmpty() ? "Object" : type.replace('$', '.')).append(" __p").append(n);
            m.appendReplacement(body, "__p" + n++);
        }
        m.appendTail(body);
        source.append("class __Template {\n");
        if (members) {
            source.append(body).append("\n}\n");
        } else if (statements) {
            source.append("void __template(").append(params).append(") {\n").append(body).append("\n}\n}\n");
        } else {
            source.append("void __template(").append(params).append(") {\n__arguments(").append(body).append(");\n}\n}\n");
        }

        JavaParser javaParser = parser != null ? parser.build() : cu != null && cu.getParser() != null ? cu.getParser() :
                JavaParser.fromJavaVersion().build();
        J.CompilationUnit template = javaParser.parseTemplate(source.toString());
        J.ClassDeclaration cd = (J.ClassDeclaration) template.getMembers().get(template.getMembers().size() - 1);
        List<J> trees;
        if (members) {
            trees = new ArrayList<>(cd.getBody().getStatements());
        } else {
            J.MethodDeclaration md = (J.MethodDeclaration) cd.getBody().getStatements().get(0);
            List<Statement> stmts = md.getBody().getStatements();
            trees = statements ? new ArrayList<>(stmts) : new ArrayList<>(((J.MethodInvocation) stmts.get(0)).getArguments());
        }
        List<J> out = new ArrayList<>();
        for (J tree : trees) {
            out.add(new JavaIsoVisitor<Integer>() {
                @Override
                public J.Identifier visitIdentifier(J.Identifier identifier, Integer p) {
                    return identifier;
                }

                @Override
                public @Nullable J visit(org.dorlerio.@Nullable Tree tree, Integer p) {
                    if (tree instanceof J.Identifier && ((J.Identifier) tree).getSimpleName().matches("__p\\d+")) {
                        Object parameter = parameters[Integer.parseInt(((J.Identifier) tree).getSimpleName().substring(3))];
                        return ((J) parameter).withPrefix(((J.Identifier) tree).getPrefix());
                    }
                    return super.visit(tree, p);
                }
            }.visit(tree, 0));
        }
        return out;
    }

    private static String typeOf(Object parameter) {
        JavaType type = parameter instanceof Expression ? ((Expression) parameter).getType() : null;
        if (type instanceof JavaType.FullyQualified) {
            return ((JavaType.FullyQualified) type).getFullyQualifiedName();
        } else if (type instanceof JavaType.Primitive && type != JavaType.Primitive.Null && type != JavaType.Primitive.Void) {
            return ((JavaType.Primitive) type).getKeyword();
        }
        return "";
    }
}
