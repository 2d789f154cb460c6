/*
 * Guards against false positives across every search recipe at once by running each listed recipe
 * over shared sources and requiring the output text to equal the input exactly. A single marker or
 * whitespace change from any recipe fails the test and names that recipe.
 */
package org.dorlerio.java.security.search;

import org.dorlerio.Recipe;
import org.dorlerio.java.security.Sources;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * What all the search recipes rest on: a file comes back unchanged, byte for byte, where the
 * recipe finds nothing, whether the values are safe, not literals, or of types that don't resolve.
 */
class SearchBranchesTest {
    /**
     * Seventeen recipes; a new search recipe is only covered by these no-match tests once it is
     * added to this list.
     */
    private static final List<Recipe> ALL = List.of(new FindInadequateKeySize(), new FindInsecureCipherMode(),
            new FindInsecureRememberMeConfig(), new FindInsecureSessionFixationConfig(),
            new FindInstanceMethodStaticFieldWrite(), new FindLongSessionTimeout(), new FindPermissiveCorsConfiguration(),
            new FindPredictableSalt(), new FindRsaWithoutOaep(), new FindSqlInjection(), new FindUnsignedJwt(),
            new FindUserWithDefaultPasswordEncoder(), new FindWeakCryptoAlgorithm(), new FindWeakDigestInPasswordEncoder(),
            new FindWeakPasswordEncoderStrength(), new FindWeakPasswordHashing(), new FindWeakSpringPasswordEncoder());

    private static void unchanged(String source) {
        for (Recipe recipe : ALL) {
            // The recipe's simple class name is the failure message, so a diff names the recipe
            // that changed the file; the loop stops at the first recipe that does.
            assertEquals(source, Sources.run(recipe, source), recipe.getClass().getSimpleName());
        }
    }

    @Test
    void safeUsesOfTheSameApisFindNothing() {
        // Each line is the safe counterpart of a pattern another test flags. Examples: a static
        // field written from a static method, RSA at 3072 bits, AES/GCM, RSA with OAEP, SHA3-256,
        // BCrypt at 12, rememberMe at 14 days (1,209,600 s, under the 2,592,000 s limit), a 900 s
        // session timeout (under 1800), and a parameterised prepared statement.
        unchanged("""
                import com.nimbusds.jwt.SignedJWT;
                import jakarta.servlet.http.HttpSession;
                import java.security.*;
                import java.sql.*;
                import javax.crypto.Cipher;
                import javax.crypto.spec.PBEKeySpec;
                import org.springframework.security.config.annotation.web.builders.HttpSecurity;
                import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
                import org.springframework.web.bind.annotation.CrossOrigin;

                @CrossOrigin(origins = "https://app.example.com")
                class Clean {
                    static int instances;

                    static void count() { instances++; }

                    void crypto(char[] password, byte[] salt) throws Exception {
                        KeyPairGenerator.getInstance("RSA").initialize(3072);
                        Cipher.getInstance("AES/GCM/NoPadding");
                        Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                        MessageDigest.getInstance("SHA3-256");
                        new PBEKeySpec(password, salt, 210000, 256);
                        new BCryptPasswordEncoder(12);
                    }

                    void web(HttpSecurity http, HttpSession session) throws Exception {
                        http.rememberMe(r -> r.useSecureCookie(true).tokenValiditySeconds(14 * 86400))
                                .sessionManagement(s -> s.sessionFixation().migrateSession());
                        session.setMaxInactiveInterval(900);
                    }

                    ResultSet find(Connection c, String name) throws Exception {
                        PreparedStatement statement = c.prepareStatement("SELECT * FROM users WHERE name = ?");
                        statement.setString(1, name);
                        return statement.executeQuery();
                    }

                    Object token(String jwt) throws Exception { return SignedJWT.parse(jwt); }
                }
                """);
    }

    @Test
    void onlyLiteralArgumentsAreJudged() {
        // Every value here would be weak if written as a literal, e.g. 512 bits, ECB mode, DES, or
        // 24*60*60 = 86400 s, well past 1800. But each reaches the call as a constant field,
        // arithmetic, a concatenation or a parameter, and the recipes must not fold these into
        // values.
        unchanged("""
                import java.security.KeyPairGenerator;
                import javax.crypto.*;
                import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
                class A {
                    static final int BITS = 512;
                    static final String ECB = "AES/ECB/PKCS5Padding";
                    void f(KeyPairGenerator kpg, javax.servlet.http.HttpSession session, int strength) throws Exception {
                        kpg.initialize(BITS);
                        KeyGenerator.getInstance("AES").init(BITS / 8);
                        Cipher.getInstance(ECB);
                        Cipher.getInstance("DES" + "/CBC/PKCS5Padding");
                        session.setMaxInactiveInterval(24 * 60 * 60);
                        new BCryptPasswordEncoder(strength);
                    }
                }
                """);
    }

    @Test
    void typesThatDoNotResolveMatchNothing() {
        // Hibernate is not on the classpath, and the Cipher imported here is not javax.crypto's.
        unchanged("""
                import com.acme.crypto.Cipher;
                import org.hibernate.Session;
                class A {
                    void f(Session session, String id) throws Exception {
                        session.createQuery("from Users where id = " + id);
                        Cipher.getInstance("DES/ECB/PKCS5Padding");
                    }
                }
                """);
    }
}
