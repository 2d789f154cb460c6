// Stand-in detail of the org.dorlerio framework's Java parser (the framework can't be had):
// builds the J tree from a JavaParser compilation unit. Each tree keeps the source text between
// its children (its Layout) and the whitespace and comments before it (its prefix), found from
// JavaParser's tokens, so that printing an unchanged tree gives the source back byte for byte.
package org.dorlerio.java.internal;

import com.github.javaparser.JavaToken;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.InitializerDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.RecordDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.expr.*;
import com.github.javaparser.ast.nodeTypes.NodeWithAnnotations;
import com.github.javaparser.ast.nodeTypes.NodeWithModifiers;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.LocalClassDeclarationStmt;
import com.github.javaparser.ast.stmt.LocalRecordDeclarationStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.WildcardType;
import com.github.javaparser.resolution.TypeSolver;
import com.github.javaparser.resolution.declarations.ResolvedReferenceTypeDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedTypeDeclaration;
import com.github.javaparser.symbolsolver.javaparsermodel.JavaParserFactory;
import org.dorlerio.Tree;
import org.dorlerio.java.JavaParser;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Layout;
import org.dorlerio.java.tree.Space;
import org.dorlerio.marker.Markers;
import org.jspecify.annotations.Nullable;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.dorlerio.java.internal.TypeMapping.safe;

@SuppressWarnings("unchecked")
public class LstBuilder {
    private final String src;
    private final TypeMapping types;
    private final TypeSolver solver;
    private final IdentityHashMap<JavaToken, Integer> offsets = new IdentityHashMap<>();
    /**
     * Where each built tree's prefix starts and where the tree ends.
     */
    private final IdentityHashMap<J, int[]> ranges = new IdentityHashMap<>();
    private int anonymous;

    public LstBuilder(String src, CompilationUnit cu, TypeMapping types, TypeSolver solver) {
        this.src = src;
        this.types = types;
        this.solver = solver;
        int offset = 0;
        for (JavaToken t = cu.getTokenRange().orElseThrow().getBegin().findFirstToken(); t != null; t = t.getNextToken().orElse(null)) {
            offsets.put(t, offset);
            offset += t.getText().length();
        }
        if (offset != src.length()) {
            throw new IllegalStateException("The tokens do not cover the source text");
        }
    }

    public J.CompilationUnit build(CompilationUnit cu, Path sourcePath, @Nullable JavaParser parser) {
        List<Node> members = new ArrayList<>();
        cu.getPackageDeclaration().ifPresent(members::add);
        members.addAll(cu.getImports());
        members.addAll(cu.getTypes());
        JavaToken last = cu.getTokenRange().orElseThrow().getEnd().findLastToken();
        Parts p = new Parts(0, src.length());
        List<J> built = p.list(members, "", "", -1, triviaStart(last));
        return new J.CompilationUnit(Tree.randomId(), Space.EMPTY, Markers.EMPTY, sourcePath, built, p.done(), parser);
    }

    private boolean present(@Nullable Node n) {
        return n != null && !(n instanceof Comment) && n.getTokenRange().isPresent() &&
               offsets.containsKey(n.getTokenRange().get().getBegin()) && offsets.containsKey(n.getTokenRange().get().getEnd());
    }

    private int start(Node n) {
        return offsets.get(n.getTokenRange().orElseThrow().getBegin());
    }

    private int end(Node n) {
        if (n instanceof FieldDeclaration) {
            // The semicolon stays with the class body, as after any other statement.
            NodeList<VariableDeclarator> vars = ((FieldDeclaration) n).getVariables();
            return end(vars.get(vars.size() - 1));
        }
        JavaToken e = n.getTokenRange().orElseThrow().getEnd();
        return offsets.get(e) + e.getText().length();
    }

    private static boolean trivia(JavaToken t) {
        JavaToken.Category c = t.getCategory();
        return c == JavaToken.Category.WHITESPACE_NO_EOL || c == JavaToken.Category.EOL || c == JavaToken.Category.COMMENT ||
               t.getKind() == 0;
    }

    private int triviaStart(JavaToken t) {
        int s = offsets.get(t);
        for (JavaToken p = t.getPreviousToken().orElse(null); p != null && trivia(p); p = p.getPreviousToken().orElse(null)) {
            s = offsets.get(p);
        }
        return s;
    }

    private JavaToken token(Node n, boolean begin) {
        return begin ? n.getTokenRange().orElseThrow().getBegin() : n.getTokenRange().orElseThrow().getEnd();
    }

    /**
     * The first token with this text at or after the offset.
     */
    private JavaToken next(Node within, int from, String text) {
        for (JavaToken t = token(within, true); t != null; t = t.getNextToken().orElse(null)) {
            if (offsets.get(t) >= from && t.getText().equals(text)) {
                return t;
            }
        }
        throw new IllegalStateException("No '" + text + "' in " + within);
    }

    private static List<Node> sorted(List<? extends Node> nodes) {
        List<Node> out = new ArrayList<>(nodes);
        out.sort(Comparator.comparing(n -> n.getBegin().orElse(null), Comparator.nullsFirst(Comparator.naturalOrder())));
        return out;
    }

    private static List<Node> leading(Node n) {
        List<Node> out = new ArrayList<>();
        if (n instanceof NodeWithAnnotations) {
            out.addAll(((NodeWithAnnotations<?>) n).getAnnotations());
        }
        if (n instanceof NodeWithModifiers) {
            out.addAll(((NodeWithModifiers<?>) n).getModifiers());
        }
        return out;
    }

    /**
     * Gathers a node's parts in order, and the text before each of them.
     */
    private final class Parts {
        int cur;
        final int end;
        final List<String> gaps = new ArrayList<>();
        final List<Layout.@Nullable Elements> elements = new ArrayList<>();

        Parts(int start, int end) {
            this.cur = start;
            this.end = end;
        }

        boolean fits(@Nullable Node n, int from) {
            return present(n) && start(n) >= from && end(n) <= end;
        }

        <T extends J> @Nullable T one(@Nullable Node n) {
            T j = fits(n, cur) ? (T) map(n, cur) : null;
            add(j);
            return j;
        }

        void add(@Nullable J j) {
            elements.add(null);
            if (j == null) {
                gaps.add("");
                return;
            }
            int[] r = ranges.get(j);
            gaps.add(src.substring(cur, r[0]));
            cur = r[1];
        }

        /**
         * A list part. An empty list takes the text up to {@code emptySplit} before it, so that
         * elements added later go there. With {@code statementsClose} set, the text after each
         * element (its semicolon) is kept by element, and the last one's ends there.
         */
        <T extends J> List<T> list(List<? extends Node> nodes, String separator, String open, int emptySplit, int statementsClose) {
            List<T> out = new ArrayList<>();
            List<String> separators = new ArrayList<>();
            Map<UUID, String> after = statementsClose < 0 ? null : new HashMap<>();
            int prevEnd = cur;
            for (Node n : sorted(nodes)) {
                if (!fits(n, prevEnd)) {
                    continue;
                }
                J j = map(n, prevEnd);
                int[] r = ranges.get(j);
                if (out.isEmpty()) {
                    gaps.add(src.substring(cur, r[0]));
                } else if (after != null) {
                    after.put(out.get(out.size() - 1).getId(), src.substring(prevEnd, r[0]));
                } else {
                    separators.add(src.substring(prevEnd, r[0]));
                }
                out.add((T) j);
                prevEnd = r[1];
            }
            if (out.isEmpty()) {
                int split = Math.max(cur, emptySplit);
                gaps.add(src.substring(cur, split));
                cur = split;
            } else if (after != null) {
                int close = Math.max(prevEnd, statementsClose);
                after.put(out.get(out.size() - 1).getId(), src.substring(prevEnd, close));
                cur = close;
            } else {
                cur = prevEnd;
            }
            elements.add(new Layout.Elements(out.size(), separators, separator, open, after));
            return out;
        }

        Layout done() {
            gaps.add(src.substring(cur, end));
            return new Layout(gaps, elements);
        }
    }

    private J map(Node n, int pos) {
        if (n instanceof ExpressionStmt) {
            return map(((ExpressionStmt) n).getExpression(), pos);
        } else if (n instanceof LocalClassDeclarationStmt) {
            return map(((LocalClassDeclarationStmt) n).getClassDeclaration(), pos);
        } else if (n instanceof LocalRecordDeclarationStmt) {
            return map(((LocalRecordDeclarationStmt) n).getRecordDeclaration(), pos);
        } else if (n instanceof BlockStmt) {
            return block(pos, token(n, true), token(n, true), token(n, false), ((BlockStmt) n).getStatements());
        } else if (n instanceof InitializerDeclaration) {
            BlockStmt body = ((InitializerDeclaration) n).getBody();
            return block(pos, token(n, true), token(body, true), token(body, false), body.getStatements());
        }
        int s = start(n);
        int e = end(n);
        int ps = Math.max(pos, triviaStart(token(n, true)));
        J j = build(n, Space.format(src.substring(ps, s)), new Parts(s, e));
        ranges.put(j, new int[]{ps, e});
        return j;
    }

    private J.Block block(int pos, JavaToken open, JavaToken lbrace, JavaToken rbrace, List<? extends Node> statements) {
        int s = offsets.get(open);
        int e = offsets.get(rbrace) + 1;
        int ps = Math.max(pos, triviaStart(open));
        Parts p = new Parts(s, e);
        List<org.dorlerio.java.tree.Statement> built = p.list(statements, "", "", offsets.get(lbrace) + 1, triviaStart(rbrace));
        J.Block b = new J.Block(Tree.randomId(), Space.format(src.substring(ps, s)), Markers.EMPTY, built, p.done());
        ranges.put(b, new int[]{ps, e});
        return b;
    }

    private J build(Node n, Space prefix, Parts p) {
        UUID id = Tree.randomId();
        Markers m = Markers.EMPTY;
        if (n instanceof ImportDeclaration) {
            ImportDeclaration i = (ImportDeclaration) n;
            return new J.Import(id, prefix, m, i.getNameAsString() + (i.isAsterisk() ? ".*" : ""), i.isStatic(), p.done());
        } else if (n instanceof TypeDeclaration) {
            TypeDeclaration<?> td = (TypeDeclaration<?>) n;
            List<J> leading = p.list(leading(n), "", "", -1, -1);
            JavaType.FullyQualified type = safe(() -> types.fq(td.resolve()));
            J.Identifier name = identifier(td.getName(), p, type, null);
            List<Node> header = new ArrayList<>();
            if (td instanceof ClassOrInterfaceDeclaration) {
                ClassOrInterfaceDeclaration c = (ClassOrInterfaceDeclaration) td;
                header.addAll(c.getTypeParameters());
                header.addAll(c.getExtendedTypes());
                header.addAll(c.getImplementedTypes());
                header.addAll(c.getPermittedTypes());
            } else if (td instanceof RecordDeclaration) {
                header.addAll(((RecordDeclaration) td).getTypeParameters());
                header.addAll(((RecordDeclaration) td).getParameters());
                header.addAll(((RecordDeclaration) td).getImplementedTypes());
            } else if (td instanceof EnumDeclaration) {
                header.addAll(((EnumDeclaration) td).getImplementedTypes());
            }
            List<J> headerTrees = p.list(header, ",", "", -1, -1);
            List<Node> members = new ArrayList<>(td.getMembers());
            if (td instanceof EnumDeclaration) {
                members.addAll(((EnumDeclaration) td).getEntries());
            }
            JavaToken lbrace = next(n, p.cur, "{");
            J.Block body = block(p.cur, lbrace, lbrace, token(n, false), members);
            p.add(body);
            return new J.ClassDeclaration(id, prefix, m, leading, name, headerTrees, body, type, p.done());
        } else if (n instanceof CallableDeclaration) {
            CallableDeclaration<?> cd = (CallableDeclaration<?>) n;
            List<Node> lead = leading(n);
            lead.addAll(cd.getTypeParameters());
            if (n instanceof MethodDeclaration) {
                lead.add(((MethodDeclaration) n).getType());
            }
            List<J> leading = p.list(lead, "", "", -1, -1);
            JavaType.Method type = types.method(safe(() -> n instanceof MethodDeclaration ?
                    ((MethodDeclaration) n).resolve() : ((ConstructorDeclaration) n).resolve()));
            if (type != null && n.getParentNode().orElse(null) instanceof ObjectCreationExpr) {
                // JavaParser gives the enclosing class; the method belongs to the anonymous class,
                // a subtype of the one created.
                JavaType created = types.type(safe(((ObjectCreationExpr) n.getParentNode().get())::calculateResolvedType));
                type = type.withDeclaringType(new JavaType.Class(type.getDeclaringType().getFullyQualifiedName() + "$" + ++anonymous, false,
                        () -> created instanceof JavaType.FullyQualified ? List.of((JavaType.FullyQualified) created) : List.of()));
            }
            J.Identifier name = identifier(cd.getName(), p, type, null);
            List<org.dorlerio.java.tree.Statement> params = p.list(cd.getParameters(), ",", "", -1, -1);
            int rparen = offsets.get(next(n, p.cur, ")")) + 1;
            List<org.dorlerio.java.tree.NameTree> thrown = p.list(cd.getThrownExceptions(), ",", " throws", rparen, -1);
            Node body = n instanceof MethodDeclaration ? ((MethodDeclaration) n).getBody().orElse(null) : ((ConstructorDeclaration) n).getBody();
            return new J.MethodDeclaration(id, prefix, m, leading, name, params, thrown.isEmpty() ? null : thrown,
                    p.one(body), type, n instanceof ConstructorDeclaration, p.done());
        } else if (n instanceof FieldDeclaration || n instanceof VariableDeclarationExpr) {
            NodeList<VariableDeclarator> vars = n instanceof FieldDeclaration ? ((FieldDeclaration) n).getVariables() :
                    ((VariableDeclarationExpr) n).getVariables();
            List<J> leading = p.list(leading(n), "", "", -1, -1);
            Type type = vars.get(0).getType();
            J typeTree = present(type) && end(type) <= start(vars.get(0)) ? p.one(type) : p.one(null);
            List<J.VariableDeclarations.NamedVariable> variables = p.list(vars, ",", "", -1, -1);
            return new J.VariableDeclarations(id, prefix, m, leading, typeTree, variables,
                    types.type(safe(type::resolve)), p.done());
        } else if (n instanceof Parameter) {
            Parameter param = (Parameter) n;
            List<J> leading = p.list(leading(n), "", "", -1, -1);
            J typeTree = p.one(param.getType());
            JavaType.Variable variable = types.variable(safe(param::resolve));
            // The parameter's name stands as its one variable, with no initializer.
            J.Identifier name = identifier(param.getName(), new Parts(start(param.getName()), end(param.getName())),
                    variable == null ? null : variable.getType(), variable);
            J.VariableDeclarations.NamedVariable named = new J.VariableDeclarations.NamedVariable(Tree.randomId(),
                    Space.EMPTY, m, name, null, variable, new Layout(List.of("", "", ""), java.util.Arrays.asList(null, null)));
            ranges.put(named, ranges.get(name));
            p.add(named);
            return new J.VariableDeclarations(id, prefix, m, leading, typeTree, Collections.singletonList(named),
                    types.type(safe(() -> param.getType().resolve())), p.done());
        } else if (n instanceof VariableDeclarator) {
            VariableDeclarator vd = (VariableDeclarator) n;
            JavaType.Variable variable = types.variable(safe(vd::resolve));
            J.Identifier name = identifier(vd.getName(), p, variable == null ? null : variable.getType(), variable);
            return new J.VariableDeclarations.NamedVariable(id, prefix, m, name, p.one(vd.getInitializer().orElse(null)), variable, p.done());
        } else if (n instanceof MethodCallExpr) {
            MethodCallExpr mc = (MethodCallExpr) n;
            JavaType.Method type = types.method(safe(mc::resolve));
            J select = p.one(mc.getScope().orElse(null));
            J.Identifier name = identifier(mc.getName(), p, type, null);
            return new J.MethodInvocation(id, prefix, m, (org.dorlerio.java.tree.Expression) select, name, p.list(mc.getArguments(), ",", "", -1, -1),
                    type, types.type(safe(mc::calculateResolvedType)), p.done());
        } else if (n instanceof ObjectCreationExpr) {
            ObjectCreationExpr oc = (ObjectCreationExpr) n;
            J enclosing = p.one(oc.getScope().orElse(null));
            J clazz = p.one(oc.getType());
            List<org.dorlerio.java.tree.Expression> args = p.list(oc.getArguments(), ",", "", -1, -1);
            J.Block body = null;
            if (oc.getAnonymousClassBody().isPresent()) {
                JavaToken lbrace = next(n, p.cur, "{");
                body = block(p.cur, lbrace, lbrace, token(n, false), oc.getAnonymousClassBody().get());
            }
            p.add(body);
            return new J.NewClass(id, prefix, m, (org.dorlerio.java.tree.Expression) enclosing, clazz, args, body,
                    types.method(safe(oc::resolve)), types.type(safe(oc::calculateResolvedType)), p.done());
        } else if (n instanceof NameExpr) {
            NameExpr ne = (NameExpr) n;
            JavaType.Variable variable = types.variable(safe(ne::resolve));
            JavaType type = variable != null ? variable.getType() : typeNamed(ne);
            return new J.Identifier(id, prefix, m, Collections.emptyList(), ne.getNameAsString(), type, variable);
        } else if (n instanceof ClassOrInterfaceType && ((ClassOrInterfaceType) n).getTypeArguments().filter(a -> !a.isEmpty()).isPresent()) {
            // The raw type and each type argument (as a bounded wildcard below, its bound) are trees
            // with their own types, so that a type used only as a type argument is seen.
            ClassOrInterfaceType t = (ClassOrInterfaceType) n;
            JavaType type = types.type(safe(t::resolve));
            int rawEnd = end(t.getName());
            J.Identifier raw = new J.Identifier(Tree.randomId(), Space.EMPTY, m, Collections.emptyList(), src.substring(p.cur, rawEnd), type, null);
            ranges.put(raw, new int[]{p.cur, rawEnd});
            p.add(raw);
            List<J> children = new ArrayList<>(List.of(raw));
            t.getTypeArguments().get().forEach(a -> children.add(p.one(a)));
            return new J.Other(id, prefix, m, children, type, p.done());
        } else if (n instanceof WildcardType && ((WildcardType) n).getExtendedType().or(((WildcardType) n)::getSuperType).isPresent()) {
            WildcardType w = (WildcardType) n;
            J bound = p.one(w.getExtendedType().or(w::getSuperType).get());
            return new J.Other(id, prefix, m, Collections.singletonList(bound), types.type(safe(w::resolve)), p.done());
        } else if (n instanceof SimpleName || n instanceof Name || n instanceof Type) {
            JavaType type = n instanceof Type ? types.type(safe(((Type) n)::resolve)) : null;
            return new J.Identifier(id, prefix, m, Collections.emptyList(), src.substring(p.cur, p.end), type, null);
        } else if (n instanceof FieldAccessExpr) {
            FieldAccessExpr fa = (FieldAccessExpr) n;
            J target = p.one(fa.getScope());
            JavaType.Variable variable = types.variable(safe(() -> fa.resolve().isField() ? fa.resolve() : null));
            JavaType type = types.type(safe(fa::calculateResolvedType));
            J.Identifier name = identifier(fa.getName(), p, type, variable);
            return new J.FieldAccess(id, prefix, m, (org.dorlerio.java.tree.Expression) target, name, type, p.done());
        } else if (n instanceof LiteralExpr) {
            return literal((LiteralExpr) n, id, prefix, src.substring(p.cur, p.end));
        } else if (n instanceof BinaryExpr) {
            BinaryExpr b = (BinaryExpr) n;
            return new J.Binary(id, prefix, m, p.one(b.getLeft()), J.Binary.Type.values()[binary(b.getOperator())],
                    p.one(b.getRight()), types.type(safe(b::calculateResolvedType)), p.done());
        } else if (n instanceof UnaryExpr) {
            UnaryExpr u = (UnaryExpr) n;
            return new J.Unary(id, prefix, m, unary(u.getOperator()), p.one(u.getExpression()),
                    types.type(safe(u::calculateResolvedType)), p.done());
        } else if (n instanceof AssignExpr) {
            AssignExpr a = (AssignExpr) n;
            JavaType type = types.type(safe(a::calculateResolvedType));
            return a.getOperator() == AssignExpr.Operator.ASSIGN ?
                    new J.Assignment(id, prefix, m, p.one(a.getTarget()), p.one(a.getValue()), type, p.done()) :
                    new J.AssignmentOperation(id, prefix, m, p.one(a.getTarget()), p.one(a.getValue()), type, p.done());
        } else if (n instanceof LambdaExpr) {
            LambdaExpr l = (LambdaExpr) n;
            JavaToken arrow = next(n, p.cur, "->");
            Parts pp = new Parts(p.cur, triviaStart(arrow));
            List<J> params = pp.list(l.getParameters(), ",", "", -1, -1);
            J.Lambda.Parameters parameters = new J.Lambda.Parameters(Tree.randomId(), Space.EMPTY, m, params, pp.done());
            ranges.put(parameters, new int[]{p.cur, pp.end});
            p.add(parameters);
            return new J.Lambda(id, prefix, m, parameters, p.one(l.getBody()), types.type(safe(l::calculateResolvedType)), p.done());
        } else if (n instanceof ArrayCreationExpr) {
            ArrayCreationExpr ac = (ArrayCreationExpr) n;
            J type = p.one(ac.getElementType());
            List<J.ArrayDimension> dims = p.list(ac.getLevels(), "", "", -1, -1);
            List<org.dorlerio.java.tree.Expression> init = ac.getInitializer().isPresent() ?
                    p.list(ac.getInitializer().get().getValues(), ",", "", -1, -1) : null;
            if (init == null) {
                p.add(null);
            }
            return new J.NewArray(id, prefix, m, type, dims, init, types.type(safe(ac::calculateResolvedType)), p.done());
        } else if (n instanceof ArrayInitializerExpr) {
            p.add(null);
            p.list(Collections.emptyList(), "", "", -1, -1);
            List<org.dorlerio.java.tree.Expression> init = p.list(((ArrayInitializerExpr) n).getValues(), ",", "", -1, -1);
            return new J.NewArray(id, prefix, m, null, Collections.emptyList(), init,
                    types.type(safe(((ArrayInitializerExpr) n)::calculateResolvedType)), p.done());
        } else if (n instanceof com.github.javaparser.ast.ArrayCreationLevel) {
            return new J.ArrayDimension(id, prefix, m, p.one(((com.github.javaparser.ast.ArrayCreationLevel) n).getDimension().orElse(null)), p.done());
        } else if (n instanceof AnnotationExpr) {
            AnnotationExpr a = (AnnotationExpr) n;
            JavaType type = safe(() -> types.fq(a.resolve()));
            J.Identifier name = identifier(a.getName(), p, type, null);
            List<org.dorlerio.java.tree.Expression> args = null;
            if (a instanceof SingleMemberAnnotationExpr) {
                args = p.list(List.of(((SingleMemberAnnotationExpr) a).getMemberValue()), ",", "", -1, -1);
            } else if (a instanceof NormalAnnotationExpr) {
                args = p.list(((NormalAnnotationExpr) a).getPairs(), ",", "", -1, -1);
            } else {
                p.add(null);
            }
            return new J.Annotation(id, prefix, m, name, args, p.done());
        } else if (n instanceof MemberValuePair) {
            MemberValuePair mv = (MemberValuePair) n;
            J.Identifier name = identifier(mv.getName(), p, null, null);
            return new J.Assignment(id, prefix, m, name, p.one(mv.getValue()), null, p.done());
        } else if (n instanceof com.github.javaparser.ast.Modifier) {
            String keyword = src.substring(p.cur, p.end);
            J.Modifier.Type type = J.Modifier.Type.LanguageExtension;
            for (J.Modifier.Type t : J.Modifier.Type.values()) {
                if (t.name().equalsIgnoreCase(keyword.replace("-", ""))) {
                    type = t;
                }
            }
            return new J.Modifier(id, prefix, m, keyword, type);
        } else if (n instanceof ReturnStmt) {
            return new J.Return(id, prefix, m, p.one(((ReturnStmt) n).getExpression().orElse(null)), p.done());
        }
        List<J> children = new ArrayList<>();
        for (Node child : sorted(n.getChildNodes())) {
            if (p.fits(child, p.cur)) {
                children.add(p.one(child));
            }
        }
        JavaType type = n instanceof Expression ? types.type(safe(((Expression) n)::calculateResolvedType)) : null;
        return new J.Other(id, prefix, m, children, type, p.done());
    }

    private J.Identifier identifier(Node name, Parts p, @Nullable JavaType type, JavaType.@Nullable Variable variable) {
        J.Identifier i = p.one(name);
        J.Identifier typed = i.withType(type).withFieldType(variable);
        ranges.put(typed, ranges.get(i));
        return typed;
    }

    /**
     * A name used as an expression that is no variable may name a type, as in {@code Boolean.TRUE}.
     */
    private @Nullable JavaType typeNamed(NameExpr ne) {
        ResolvedTypeDeclaration t = safe(() -> JavaParserFactory.getContext(ne, solver).solveType(ne.getNameAsString()).getCorrespondingDeclaration());
        return t != null && t.isReferenceType() ? types.fq((ResolvedReferenceTypeDeclaration) t) : null;
    }

    private static J.Literal literal(LiteralExpr l, UUID id, Space prefix, String source) {
        Object value = null;
        JavaType.Primitive type = JavaType.Primitive.Null;
        if (l instanceof StringLiteralExpr) {
            value = ((StringLiteralExpr) l).asString();
            type = JavaType.Primitive.String;
        } else if (l instanceof TextBlockLiteralExpr) {
            value = ((TextBlockLiteralExpr) l).asString();
            type = JavaType.Primitive.String;
        } else if (l instanceof IntegerLiteralExpr) {
            value = ((IntegerLiteralExpr) l).asNumber();
            type = JavaType.Primitive.Int;
        } else if (l instanceof LongLiteralExpr) {
            value = ((LongLiteralExpr) l).asNumber();
            type = JavaType.Primitive.Long;
        } else if (l instanceof DoubleLiteralExpr) {
            boolean f = source.endsWith("f") || source.endsWith("F");
            double d = ((DoubleLiteralExpr) l).asDouble();
            value = f ? (Object) (float) d : d;
            type = f ? JavaType.Primitive.Float : JavaType.Primitive.Double;
        } else if (l instanceof CharLiteralExpr) {
            value = ((CharLiteralExpr) l).asChar();
            type = JavaType.Primitive.Char;
        } else if (l instanceof BooleanLiteralExpr) {
            value = ((BooleanLiteralExpr) l).getValue();
            type = JavaType.Primitive.Boolean;
        }
        return new J.Literal(id, prefix, Markers.EMPTY, value, source, type);
    }

    private static int binary(BinaryExpr.Operator op) {
        switch (op) {
            case PLUS: return 0;
            case MINUS: return 1;
            case MULTIPLY: return 2;
            case DIVIDE: return 3;
            case REMAINDER: return 4;
            case LESS: return 5;
            case GREATER: return 6;
            case LESS_EQUALS: return 7;
            case GREATER_EQUALS: return 8;
            case EQUALS: return 9;
            case NOT_EQUALS: return 10;
            case BINARY_AND: return 11;
            case BINARY_OR: return 12;
            case XOR: return 13;
            case LEFT_SHIFT: return 14;
            case SIGNED_RIGHT_SHIFT: return 15;
            case UNSIGNED_RIGHT_SHIFT: return 16;
            case OR: return 17;
            default: return 18;
        }
    }

    private static J.Unary.Type unary(UnaryExpr.Operator op) {
        switch (op) {
            case PREFIX_INCREMENT: return J.Unary.Type.PreIncrement;
            case PREFIX_DECREMENT: return J.Unary.Type.PreDecrement;
            case POSTFIX_INCREMENT: return J.Unary.Type.PostIncrement;
            case POSTFIX_DECREMENT: return J.Unary.Type.PostDecrement;
            case PLUS: return J.Unary.Type.Positive;
            case MINUS: return J.Unary.Type.Negative;
            case BITWISE_COMPLEMENT: return J.Unary.Type.Complement;
            default: return J.Unary.Type.Not;
        }
    }
}
