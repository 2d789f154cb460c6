package org.dorlerio.java.security.servlet;

import org.dorlerio.java.security.Sources;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CookieSetHttpOnlyTest {
    /**
     * The text is inserted verbatim, trailing space included, directly before the new Cookie
     * expression, which is why the expected sources splice it in with formatted.
     */
    private static final String TODO = "/* TODO CWE-1004: Cookie HttpOnly cannot be auto-applied here; call setHttpOnly(true) manually */ ";

    @Test
    void setsHttpOnlyAfterLocalCookie() {
        // The new call goes right after the declaration, so it runs before the cookie is handed to
        // addCookie.
        assertFixed("""
                import javax.servlet.http.Cookie;
                import javax.servlet.http.HttpServletResponse;

                class Login {
                    void login(HttpServletResponse res) {
                        Cookie c = new Cookie("session", "v");
                        res.addCookie(c);
                    }
                }
                """, """
                import javax.servlet.http.Cookie;
                import javax.servlet.http.HttpServletResponse;

                class Login {
                    void login(HttpServletResponse res) {
                        Cookie c = new Cookie("session", "v");
                        c.setHttpOnly(true);
                        res.addCookie(c);
                    }
                }
                """);
    }

    @Test
    void keepsSetHttpOnlyTrueAndReplacesOtherArguments() {
        // In secure, setHttpOnly(true) made through the alias d counts for the cookie in c, so
        // nothing is added. In insecure, the false argument inside the if is replaced in place and
        // no extra call follows the declaration.
        assertFixed("""
                import javax.servlet.http.Cookie;

                class Login {
                    void secure() {
                        Cookie c = new Cookie("a", "v");
                        Cookie d = c;
                        d.setHttpOnly(true);
                    }

                    void insecure(boolean b) {
                        Cookie c = new Cookie("b", "v");
                        if (b) {
                            c.setHttpOnly(false);
                        }
                    }
                }
                """, """
                import javax.servlet.http.Cookie;

                class Login {
                    void secure() {
                        Cookie c = new Cookie("a", "v");
                        Cookie d = c;
                        d.setHttpOnly(true);
                    }

                    void insecure(boolean b) {
                        Cookie c = new Cookie("b", "v");
                        if (b) {
                            c.setHttpOnly(true);
                        }
                    }
                }
                """);
    }

    @Test
    void fixesEachCookieOfABlockAndOfItsNestedBlocksWithItsOwnCall() {
        // Each cookie is handled in the block that declares it: a keeps its one existing call with
        // the argument changed, c gets a new call, and d gets its call inside the nested if block.
        assertFixed("""
                import javax.servlet.http.Cookie;

                class Login {
                    void login(boolean b) {
                        Cookie a = new Cookie("a", "v");
                        a.setHttpOnly(false);
                        Cookie c = new Cookie("c", "v");
                        if (b) {
                            Cookie d = new Cookie("d", "v");
                        }
                    }
                }
                """, """
                import javax.servlet.http.Cookie;

                class Login {
                    void login(boolean b) {
                        Cookie a = new Cookie("a", "v");
                        a.setHttpOnly(true);
                        Cookie c = new Cookie("c", "v");
                        c.setHttpOnly(true);
                        if (b) {
                            Cookie d = new Cookie("d", "v");
                            d.setHttpOnly(true);
                        }
                    }
                }
                """);
    }

    @Test
    void marksFieldsAndArrayInitializersOnce() {
        assertFixed("""
                import javax.servlet.http.Cookie;

                class Login {
                    Cookie field = new Cookie("f", "v");

                    void local() {
                        Cookie[] cs = new Cookie[]{new Cookie("a", "v")};
                    }
                }
                """, """
                import javax.servlet.http.Cookie;

                class Login {
                    Cookie field = %snew Cookie("f", "v");

                    void local() {
                        Cookie[] cs = new Cookie[]{%snew Cookie("a", "v")};
                    }
                }
                """.formatted(TODO, TODO));
    }

    @Test
    void fixesCookiesInInitializerBlocks() {
        // Static and instance initializer blocks are treated like method bodies: s gets an added
        // call and i's false argument is replaced.
        assertFixed("""
                import javax.servlet.http.Cookie;

                class Login {
                    static {
                        Cookie s = new Cookie("s", "v");
                    }

                    {
                        Cookie i = new Cookie("i", "v");
                        i.setHttpOnly(false);
                    }
                }
                """, """
                import javax.servlet.http.Cookie;

                class Login {
                    static {
                        Cookie s = new Cookie("s", "v");
                        s.setHttpOnly(true);
                    }

                    {
                        Cookie i = new Cookie("i", "v");
                        i.setHttpOnly(true);
                    }
                }
                """);
    }

    private static void assertFixed(String source, String expected) {
        String fixed = Sources.run(new CookieSetHttpOnly(), source);
        assertEquals(expected, fixed);
        assertEquals(fixed, Sources.run(new CookieSetHttpOnly(), fixed), "second run");
    }
}
