/*
 * Checks four web-configuration search recipes with Sources.assertMarks, pairing each flagged
 * Spring Security, servlet or CORS call with a nearby call that must stay unmarked. Several cases
 * sit exactly on a numeric limit, so the tests fix whether each limit is inclusive.
 */
package org.dorlerio.java.security.search;

import org.junit.jupiter.api.Test;

import static org.dorlerio.java.security.Sources.assertMarks;

class WebConfigSearchTest {

    @Test
    void insecureRememberMeConfig() {
        // One chain that breaks three rules gets three stacked markers on the same receiver, one
        // per rule. 2592000 s is exactly 30 days (30 × 86400) and passes, while 2592001 is
        // flagged, so the limit is inclusive.
        assertMarks(new FindInsecureRememberMeConfig(), """
                import org.springframework.security.config.annotation.web.builders.HttpSecurity;
                class A {
                    void f(HttpSecurity http) throws Exception {
                        http.rememberMe(r -> /*~~(RememberMe token valid longer than 30 days (CWE-539))~~>*//*~~(RememberMe forced on regardless of user choice (CWE-384))~~>*//*~~(RememberMe cookie permitted over HTTP (CWE-614))~~>*/r.useSecureCookie(false).alwaysRemember(true).tokenValiditySeconds(2592001));
                        http.rememberMe(r -> r.useSecureCookie(true).alwaysRemember(false).tokenValiditySeconds(2592000));
                    }
                }
                """);
    }

    @Test
    void insecureSessionFixationConfig() {
        // Only the none() strategy is flagged; migrateSession() on the same chain shape is the
        // passing control.
        assertMarks(new FindInsecureSessionFixationConfig(), """
                import org.springframework.security.config.annotation.web.builders.HttpSecurity;
                class A {
                    void f(HttpSecurity http) throws Exception {
                        http.sessionManagement(s -> /*~~(Session fixation protection disabled (CWE-384))~~>*/s.sessionFixation().none());
                        http.sessionManagement(s -> s.sessionFixation().migrateSession());
                    }
                }
                """);
    }

    @Test
    void longSessionTimeoutInBothServletNamespacesAndOverrides() {
        // The receiver may be jakarta's HttpSession, javax's, or a subclass whose own
        // setMaxInactiveInterval override is called, and each is matched. -1 and 0 are flagged as
        // disabling expiry, 1801 as over the limit, and 1800 (30 × 60) passes.
        assertMarks(new FindLongSessionTimeout(), """
                abstract class Session implements javax.servlet.http.HttpSession {
                    public void setMaxInactiveInterval(int seconds) {}
                    void f(jakarta.servlet.http.HttpSession s, javax.servlet.http.HttpSession t, Session own) {
                        /*~~(HttpSession.setMaxInactiveInterval(-1) disables session expiration (CWE-613))~~>*/s.setMaxInactiveInterval(-1);
                        /*~~(HttpSession.setMaxInactiveInterval(0) disables session expiration (CWE-613))~~>*/t.setMaxInactiveInterval(0);
                        /*~~(HttpSession.setMaxInactiveInterval(1801s) exceeds the recommended 30-minute idle timeout (CWE-613))~~>*/own.setMaxInactiveInterval(1801);
                        s.setMaxInactiveInterval(1800);
                    }
                }
                """);
    }

    @Test
    void permissiveCorsOnlyForWildcardOriginsOrNoneListed() {
        // Each @CrossOrigin is judged by its origins. A bare annotation, or one with only maxAge,
        // is flagged as the all-origins default, and an explicit "*" as origins or value is
        // flagged. A specific origin passes even with allowedHeaders "*", and a wildcard-subdomain
        // originPatterns entry passes too. On CorsConfiguration, addAllowedOriginPattern("*") is
        // flagged and a specific addAllowedOrigin is not.
        assertMarks(new FindPermissiveCorsConfiguration(), """
                import org.springframework.web.bind.annotation.CrossOrigin;
                import org.springframework.web.cors.CorsConfiguration;
                /*~~(Permissive CORS: @CrossOrigin defaults to allowing all origins)~~>*/@CrossOrigin
                class A {
                    /*~~(Permissive CORS: allows all origins)~~>*/@CrossOrigin(origins = "*") void a() {}
                    /*~~(Permissive CORS: allows all origins)~~>*/@CrossOrigin("*") void b() {}
                    @CrossOrigin(origins = "https://app.example.com", allowedHeaders = "*") void c() {}
                    /*~~(Permissive CORS: @CrossOrigin defaults to allowing all origins)~~>*/@CrossOrigin(maxAge = 3600) void e() {}
                    @CrossOrigin(originPatterns = "https://*.example.com") void f() {}
                    void d(CorsConfiguration c) {
                        /*~~(Permissive CORS: allows all origins)~~>*/c.addAllowedOriginPattern("*");
                        c.addAllowedOrigin("https://app.example.com");
                    }
                }
                """);
    }
}
