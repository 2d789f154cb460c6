// Stand-in for the org.dorlerio framework's Java visitor (the framework can't be had). Each visit
// method visits the node's children and rebuilds the node only when one of them changed.
package org.dorlerio.java;

import org.dorlerio.SourceFile;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.java.internal.ImportEditor;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaSourceFile;
import org.jspecify.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class JavaIsoVisitor<P> extends TreeVisitor<J, P> {

    @Override
    public boolean isAcceptable(SourceFile sourceFile, P p) {
        return sourceFile instanceof JavaSourceFile;
    }

    /**
     * Visits the children of any Java tree.
     */
    public <T extends J> T visitChildren(T tree, P p) {
        List<@Nullable Object> parts = tree.parts();
        List<@Nullable Object> visited = new ArrayList<>(parts.size());
        boolean changed = false;
        for (Object part : parts) {
            Object v = part instanceof List ? ListUtils.map((List<J>) part, e -> visit(e, p)) :
                    part == null ? null : visit((J) part, p);
            changed |= v != part;
            visited.add(v);
        }
        return changed ? (T) tree.withParts(visited) : tree;
    }

    public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, P p) {
        return visitChildren(cu, p);
    }

    public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, P p) {
        return visitChildren(classDecl, p);
    }

    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, P p) {
        return visitChildren(method, p);
    }

    public J.Block visitBlock(J.Block block, P p) {
        return visitChildren(block, p);
    }

    public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, P p) {
        return visitChildren(multiVariable, p);
    }

    public J.VariableDeclarations.NamedVariable visitVariable(J.VariableDeclarations.NamedVariable variable, P p) {
        return visitChildren(variable, p);
    }

    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, P p) {
        return visitChildren(method, p);
    }

    public J.NewClass visitNewClass(J.NewClass newClass, P p) {
        return visitChildren(newClass, p);
    }

    public J.Identifier visitIdentifier(J.Identifier identifier, P p) {
        return identifier;
    }

    public J.Lambda visitLambda(J.Lambda lambda, P p) {
        return visitChildren(lambda, p);
    }

    public J.Annotation visitAnnotation(J.Annotation annotation, P p) {
        return visitChildren(annotation, p);
    }

    public J.Assignment visitAssignment(J.Assignment assignment, P p) {
        return visitChildren(assignment, p);
    }

    public J.AssignmentOperation visitAssignmentOperation(J.AssignmentOperation assignOp, P p) {
        return visitChildren(assignOp, p);
    }

    public J.Unary visitUnary(J.Unary unary, P p) {
        return visitChildren(unary, p);
    }

    /**
     * Adds the import once this file's visit ends, if the file then uses the type and does not
     * import it yet.
     */
    public void maybeAddImport(String fullyQualifiedName) {
        doAfterVisit(ImportEditor.add(fullyQualifiedName));
    }

    /**
     * Removes the import once this file's visit ends, if nothing in the file uses the type then.
     */
    public void maybeRemoveImport(String fullyQualifiedName) {
        doAfterVisit(ImportEditor.remove(fullyQualifiedName));
    }
}
