/*
 * Checks that the request-forgery recipe puts a ssrfGuardValidateUrl call right after each URL
 * built from servlet request input, from either the javax or the jakarta request type, and adds
 * the private static guard method to the class once. Each case goes through assertGuarded, which
 * runs the recipe through Sources.run and compares the output after folding the guard's body. It
 * then runs the recipe again on the unfolded output, so every expected change must also be stable.
 * The last case compares the input with itself because nothing there may change.
 */
package org.dorlerio.java.security;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FixCwe918Test {
    // The guard method's body is the recipe's fixed text; the expectations show its first line.
    private static final Pattern GUARD_BODY = Pattern.compile("(?s)(void ssrfGuardValidateUrl\\(java.net.URL url\\) \\{)\n.*?\n    }\n");

    /**
     * A URL built straight from getParameter gets its guard call between the declaration and the
     * first use (openStream), and the guard method becomes the last member of the class.
     */
    @Test
    void guardsUrlFromRequestParameterAndAddsTheGuardOnce() {
        assertGuarded("""
                import java.net.URL;
                import javax.servlet.http.HttpServletRequest;

                class Fetch {
                    void get(HttpServletRequest req) throws Exception {
                        URL u = new URL(req.getParameter("u"));
                        u.openStream();
                    }
                }
                """, """
                import java.net.URL;
                import javax.servlet.http.HttpServletRequest;

                class Fetch {
                    void get(HttpServletRequest req) throws Exception {
                        URL u = new URL(req.getParameter("u"));
                        ssrfGuardValidateUrl(u);
                        u.openStream();
                    }

                    private static void ssrfGuardValidateUrl(java.net.URL url) { ... }
                }
                """);
    }

    /**
     * Taint is followed from getHeader through two local copies (h, then s) into a URL declared
     * inside an if block. The guard call lands in that nested block, right after the declaration.
     */
    @Test
    void guardsJakartaInputDirectlyAndThroughLocalVariables() {
        assertGuarded("""
                import java.net.URL;
                import jakarta.servlet.http.HttpServletRequest;

                class Fetch {
                    void direct(HttpServletRequest req) throws Exception {
                        URL u = new URL(req.getQueryString());
                    }

                    void viaLocals(HttpServletRequest req, boolean b) throws Exception {
                        String h = req.getHeader("h");
                        String s = h;
                        if (b) {
                            URL u = new URL(s);
                        }
                    }
                }
                """, """
                import java.net.URL;
                import jakarta.servlet.http.HttpServletRequest;

                class Fetch {
                    void direct(HttpServletRequest req) throws Exception {
                        URL u = new URL(req.getQueryString());
                        ssrfGuardValidateUrl(u);
                    }

                    void viaLocals(HttpServletRequest req, boolean b) throws Exception {
                        String h = req.getHeader("h");
                        String s = h;
                        if (b) {
                            URL u = new URL(s);
                            ssrfGuardValidateUrl(u);
                        }
                    }

                    private static void ssrfGuardValidateUrl(java.net.URL url) { ... }
                }
                """);
    }

    /**
     * All three URLs in one method, one of them in a nested block, are guarded in a single run,
     * each by its own call. The guard method is still added only once.
     */
    @Test
    void guardsEveryUrlOfABlockAndOfItsNestedBlocksInOneRun() {
        assertGuarded("""
                import java.net.URL;
                import javax.servlet.http.HttpServletRequest;

                class Fetch {
                    void copy(HttpServletRequest req, boolean b) throws Exception {
                        URL from = new URL(req.getParameter("from"));
                        URL to = new URL(req.getHeader("X-To"));
                        if (b) {
                            URL via = new URL(req.getParameter("via"));
                        }
                    }
                }
                """, """
                import java.net.URL;
                import javax.servlet.http.HttpServletRequest;

                class Fetch {
                    void copy(HttpServletRequest req, boolean b) throws Exception {
                        URL from = new URL(req.getParameter("from"));
                        ssrfGuardValidateUrl(from);
                        URL to = new URL(req.getHeader("X-To"));
                        ssrfGuardValidateUrl(to);
                        if (b) {
                            URL via = new URL(req.getParameter("via"));
                            ssrfGuardValidateUrl(via);
                        }
                    }

                    private static void ssrfGuardValidateUrl(java.net.URL url) { ... }
                }
                """);
    }

    /**
     * Nothing here may change. A URL already followed by a guard call is not guarded twice. A URL
     * built from a literal stays alone even though the same method reads a request parameter. The
     * guard method that is already present, with a plain URL parameter type, is not added a second
     * time.
     */
    @Test
    void leavesGuardedAndUntaintedUrlsAlone() {
        String source = """
                import java.net.URL;
                import javax.servlet.http.HttpServletRequest;

                class Fetch {
                    void guarded(HttpServletRequest req) throws Exception {
                        URL u = new URL(req.getHeader("h"));
                        ssrfGuardValidateUrl(u);
                    }

                    void untainted(HttpServletRequest req) throws Exception {
                        String p = req.getParameter("p");
                        String s = "https://example.com/";
                        URL u = new URL(s);
                    }


                    private static void ssrfGuardValidateUrl(URL url) {
                    }
                }
                """;
        assertEquals(source, Sources.run(new FixCwe918(), source));
    }

    /**
     * guarded is the recipe's first output. GUARD_BODY folds only the guard's body so the expected
     * text can show its signature alone. The lazy (?s) match stops at the first line that is four
     * spaces and a closing brace, which is the member-level brace, and "$1 ... }" keeps the group
     * starting at "void". The printed "private static" is left in front of it.
     */
    private static void assertGuarded(String source, String expected) {
        String guarded = Sources.run(new FixCwe918(), source);
        assertEquals(expected, GUARD_BODY.matcher(guarded).replaceAll("$1 ... }\n"));
        // The second run gets the unfolded output, so stability is checked against the real guard
        // body and the calls that are already inserted.
        assertEquals(guarded, Sources.run(new FixCwe918(), guarded), "second run");
    }
}
