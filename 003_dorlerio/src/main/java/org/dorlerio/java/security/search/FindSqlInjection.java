/*
 * Flags calls to JDBC, JPA and Hibernate query methods whose first argument is a top-level `+`
 * expression, and marks each such call with a search result. `getVisitor` wraps a visitor in a
 * precondition, so the visitor runs only on sources that use one of the five query-capable types.
 * The visitor checks each method invocation against the `SQL_METHODS` matchers and, on a match,
 * inspects only the first argument. Through `@Value` the `displayName`, `description` and `tags`
 * fields become private final fields with getters, and equality ignores `Recipe`'s own state.
 */
package org.dorlerio.java.security.search;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Preconditions;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.search.UsesType;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.SearchResult;

/**
 * Finds SQL query methods being called with query strings built by string
 * concatenation, indicating potential SQL injection vulnerabilities.
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class FindSqlInjection extends Recipe {

    String displayName = "Find potential SQL injection";

    String description = "Finds SQL query methods where the query string is constructed via string concatenation, " +
            "which may indicate SQL injection vulnerabilities. Use parameterized queries or prepared " +
            "statements instead.";

    /**
     * A fresh `HashSet` is built for each recipe instance and exposed through the generated
     * getter.
     */
    Set<String> tags = new HashSet<>(Arrays.asList("CWE-89", "RSPEC-S2077"));

    /**
     * Each pattern names the declaring type, the method and its parameters, and `..` lets trailing
     * parameters vary, so `prepareStatement(String, int)` matches as well as
     * `prepareStatement(String)`. Every pattern puts the query `String` first, which is why only
     * argument 0 is inspected.
     */
    private static final List<MethodMatcher> SQL_METHODS = Arrays.asList(
            new MethodMatcher("java.sql.Statement executeQuery(String)"),
            new MethodMatcher("java.sql.Statement execute(String)"),
            new MethodMatcher("java.sql.Statement executeUpdate(String)"),
            new MethodMatcher("java.sql.Statement executeLargeUpdate(String)"),
            new MethodMatcher("java.sql.Connection prepareStatement(String, ..)"),
            new MethodMatcher("java.sql.Connection prepareCall(String, ..)"),
            new MethodMatcher("javax.persistence.EntityManager createQuery(String, ..)"),
            new MethodMatcher("javax.persistence.EntityManager createNativeQuery(String, ..)"),
            new MethodMatcher("jakarta.persistence.EntityManager createQuery(String, ..)"),
            new MethodMatcher("jakarta.persistence.EntityManager createNativeQuery(String, ..)"),
            new MethodMatcher("org.hibernate.Session createQuery(String, ..)"),
            new MethodMatcher("org.hibernate.Session createSQLQuery(String)")
    );

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The `or` gate skips any source that references none of these types before any invocation
        // is visited, so a type added to `SQL_METHODS` must also be added here or its calls are
        // never reached.
        return Preconditions.check(
                Preconditions.or(
                        new UsesType<>("java.sql.Statement", true),
                        new UsesType<>("java.sql.Connection", true),
                        new UsesType<>("javax.persistence.EntityManager", true),
                        new UsesType<>("jakarta.persistence.EntityManager", true),
                        new UsesType<>("org.hibernate.Session", true)
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        // Children are visited first, so markers on nested invocations, such as a
                        // query call inside an argument, are kept before the outer call is tested.
                        J.MethodInvocation m = super.visitMethodInvocation(method, ctx);
                        for (MethodMatcher matcher : SQL_METHODS) {
                            if (matcher.matches(m) && !m.getArguments().isEmpty()) {
                                Expression sqlArg = m.getArguments().get(0);
                                if (isStringConcatenation(sqlArg)) {
                                    // Returning on the first hit ends the loop, so a call that
                                    // matches several patterns still gets one marker.
                                    return SearchResult.found(m, "SQL query built with string concatenation. Use parameterized queries to prevent SQL injection.");
                                }
                            }
                        }
                        return m;
                    }

                    // Only the top-level node counts: `"SELECT * FROM t WHERE id=" + id` is a
                    // `J.Binary` with `Addition` and returns true. A variable holding that same
                    // string, a `String.format` call or a `StringBuilder` result is not a
                    // `J.Binary` and returns false.
                    private boolean isStringConcatenation(Expression expr) {
                        if (expr instanceof J.Binary) {
                            J.Binary binary = (J.Binary) expr;
                            return binary.getOperator() == J.Binary.Type.Addition;
                        }
                        return false;
                    }
                }
        );
    }
}
