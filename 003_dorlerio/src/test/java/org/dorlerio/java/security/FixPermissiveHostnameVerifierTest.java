/*
 * Checks that HostnameVerifier implementations whose verify always returns true are rewritten to
 * delegate to HttpsURLConnection's default verifier, with the HttpsURLConnection import added.
 * Verifiers that make a decision, other functional interfaces and sources marked as tests must
 * stay unchanged. One recipe instance is shared by the cases, and each case starts its own run.
 */
package org.dorlerio.java.security;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.java.JavaParser;
import org.dorlerio.java.marker.JavaSourceSet;
import org.dorlerio.java.tree.J;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FixPermissiveHostnameVerifierTest {
    private final FixPermissiveHostnameVerifier recipe = new FixPermissiveHostnameVerifier();

    /**
     * Literal true, Boolean.valueOf(true) and Boolean.TRUE all count as always true. The lambdas
     * pass their own parameter names (host/session, h/s) on to the default verifier. In the
     * anonymous class the default is compared with this first, so if that instance were the
     * installed default it returns false rather than calling itself.
     */
    @Test
    void alwaysTrueVerifiersDelegateToTheDefault() {
        String after = Sources.run(recipe, """
                import javax.net.ssl.HostnameVerifier;
                import javax.net.ssl.SSLSession;

                class Tls {
                    HostnameVerifier lambda = (host, session) -> true;
                    HostnameVerifier block = (h, s) -> {
                        return Boolean.valueOf(true);
                    };
                    HostnameVerifier anonymous = new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return Boolean.TRUE;
                        }
                    };
                }
                """);
        assertEquals("""
                import javax.net.ssl.HostnameVerifier;
                import javax.net.ssl.HttpsURLConnection;
                import javax.net.ssl.SSLSession;

                class Tls {
                    HostnameVerifier lambda = (host, session) -> HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
                    HostnameVerifier block = (h, s) -> {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(h, s);
                    };
                    HostnameVerifier anonymous = new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return HttpsURLConnection.getDefaultHostnameVerifier() != this && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        }
                    };
                }
                """, after);
        // Once the verifiers delegate they no longer return a constant, so a second run must print
        // the same text.
        assertEquals(after, Sources.run(recipe, after));
    }

    /**
     * These must stay untouched. A verify that prints before returning true, a suffix check and
     * Boolean.valueOf on a string are not treated as always true. A BiPredicate with the same
     * shape is not a HostnameVerifier.
     */
    @Test
    void leavesVerifiersThatDecideAndOtherFunctionalInterfaces() {
        String source = """
                import java.util.function.BiPredicate;
                import javax.net.ssl.HostnameVerifier;
                import javax.net.ssl.SSLSession;

                class Tls implements HostnameVerifier {
                    public boolean verify(String h, SSLSession s) {
                        System.out.println(h);
                        return true;
                    }

                    HostnameVerifier suffix = (h, s) -> h.endsWith(".example.com");
                    HostnameVerifier parsed = (h, s) -> Boolean.valueOf("true");
                    BiPredicate<String, SSLSession> other = (h, s) -> true;
                }
                """;
        assertEquals(source, Sources.run(recipe, source));
    }

    /**
     * Parsed here rather than through Sources.run so that the source can carry a "test" source-set
     * marker instead of "main". With that marker, even an always-true lambda produces no change.
     */
    @Test
    void leavesTestSources() {
        J.CompilationUnit cu = JavaParser.fromJavaVersion().build().parse("""
                class TlsTest {
                    javax.net.ssl.HostnameVerifier any = (h, s) -> true;
                }
                """).get(0);
        SourceFile test = cu.withMarkers(cu.getMarkers().add(new JavaSourceSet(Tree.randomId(), "test", Collections.emptyMap())));
        assertTrue(recipe.run(List.of(test), new InMemoryExecutionContext()).getChanges().isEmpty());
    }
}
