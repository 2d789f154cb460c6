package org.dorlerio.java.security.search;

import org.junit.jupiter.api.Test;

import static org.dorlerio.java.security.Sources.assertMarks;

class PasswordSearchTest {

    @Test
    void userWithDefaultPasswordEncoder() {
        // The withUsername builder with a "{bcrypt}"-prefixed password builds the same kind of
        // User but must stay unmarked, so the flag depends on the withDefaultPasswordEncoder call
        // and not on User.builder use in general.
        assertMarks(new FindUserWithDefaultPasswordEncoder(), """
                import org.springframework.security.core.userdetails.User;
                class A {
                    Object demo() { return /*~~(User.withDefaultPasswordEncoder() stores credentials in memory and is for non-production use only (CWE-259))~~>*/User.withDefaultPasswordEncoder().username("u").password("p").build(); }
                    Object real() { return User.withUsername("u").password("{bcrypt}x").build(); }
                }
                """);
    }

    @Test
    void weakDigestOnlyInsideClassesImplementingPasswordEncoder() {
        // A digest is flagged by where it is created, not by the algorithm alone: MD5 in Checksum
        // passes because that class does not implement PasswordEncoder, while MD5 in the anonymous
        // PasswordEncoder is flagged. The lowercase "sha-256" is matched, so the algorithm name is
        // compared without regard to case, and the message echoes the literal as written. SHA3-256
        // in the same encoder class is not weak and passes.
        assertMarks(new FindWeakDigestInPasswordEncoder(), """
                import java.security.MessageDigest;
                import org.springframework.security.crypto.password.PasswordEncoder;
                abstract class Encoder implements PasswordEncoder {
                    public String encode(CharSequence raw) {
                        try { /*~~(Custom PasswordEncoder uses weak digest sha-256; unsalted/non-iterated digests are unsuitable for password storage (CWE-916))~~>*/MessageDigest.getInstance("sha-256"); } catch (Exception e) {}
                        return null;
                    }
                    void strong() throws Exception { MessageDigest.getInstance("SHA3-256"); }
                }
                class Checksum { void f() throws Exception { MessageDigest.getInstance("MD5"); } }
                class Config {
                    PasswordEncoder encoder() {
                        return new PasswordEncoder() {
                            public String encode(CharSequence raw) {
                                try { /*~~(Custom PasswordEncoder uses weak digest MD5; unsalted/non-iterated digests are unsuitable for password storage (CWE-916))~~>*/MessageDigest.getInstance("MD5"); } catch (Exception e) {}
                                return null;
                            }
                        };
                    }
                }
                """);
    }

    @Test
    void weakPasswordEncoderStrengthReadsTheStrengthAfterTheVersion() {
        // The strength is found by constructor shape: it is the first argument of the one-argument
        // form but the second, after BCryptVersion, of the three-argument form. So 9 and 4 are
        // flagged, 10 sits exactly on the minimum and passes, and the no-argument constructor has
        // no literal to judge.
        assertMarks(new FindWeakPasswordEncoderStrength(), """
                import java.security.SecureRandom;
                import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
                import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder.BCryptVersion;
                class A {
                    Object a = /*~~(BCrypt strength 9 below recommended minimum of 10 (CWE-521))~~>*/new BCryptPasswordEncoder(9);
                    Object b = /*~~(BCrypt strength 4 below recommended minimum of 10 (CWE-521))~~>*/new BCryptPasswordEncoder(BCryptVersion.$2B, 4, new SecureRandom());
                    Object c = new BCryptPasswordEncoder(10);
                    Object d = new BCryptPasswordEncoder();
                }
                """);
    }

    @Test
    void weakPasswordHashingThroughTheJdkCommonsCodecAndGuava() {
        // The same call kinds are judged differently by library: for MessageDigest the algorithm
        // decides (SHA-256 flagged, SHA3-256 not), any DigestUtils call such as md5Hex is flagged,
        // and for Guava Hashing sha256 is flagged while murmur3_128 is not.
        assertMarks(new FindWeakPasswordHashing(), """
                import java.security.MessageDigest;
                import org.apache.commons.codec.digest.DigestUtils;
                import com.google.common.hash.Hashing;
                class A {
                    void f(String p) throws Exception {
                        /*~~(Weak password hashing: SHA-256 lacks salt and work factor. Use bcrypt, scrypt, Argon2, or PBKDF2 instead.)~~>*/MessageDigest.getInstance("SHA-256");
                        MessageDigest.getInstance("SHA3-256");
                        /*~~(Weak password hashing: DigestUtils is not suitable for password hashing. Use bcrypt, scrypt, Argon2, or PBKDF2 instead.)~~>*/DigestUtils.md5Hex(p);
                        /*~~(Weak password hashing: Guava Hashing is not suitable for password hashing. Use bcrypt, scrypt, Argon2, or PBKDF2 instead.)~~>*/Hashing.sha256();
                        Hashing.murmur3_128();
                    }
                }
                """);
    }

    @Test
    void weakSpringPasswordEncoders() {
        // Each weak encoder has its own message and CWE: NoOp for plaintext,
        // MessageDigestPasswordEncoder for a raw digest, and SCrypt as deprecated even with
        // explicit parameters. The default BCryptPasswordEncoder is the passing control.
        assertMarks(new FindWeakSpringPasswordEncoder(), """
                import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
                import org.springframework.security.crypto.password.*;
                import org.springframework.security.crypto.scrypt.SCryptPasswordEncoder;
                class A {
                    Object a = /*~~(NoOpPasswordEncoder stores passwords in plaintext and is for testing only (CWE-327))~~>*/NoOpPasswordEncoder.getInstance();
                    Object b = /*~~(MessageDigestPasswordEncoder wraps a raw message digest and is unsuitable for password storage (CWE-916))~~>*/new MessageDigestPasswordEncoder("MD5");
                    Object c = /*~~(SCryptPasswordEncoder is deprecated in current Spring Security; prefer BCryptPasswordEncoder, Argon2PasswordEncoder, or Pbkdf2PasswordEncoder (CWE-916))~~>*/new SCryptPasswordEncoder(16384, 8, 1, 32, 64);
                    Object d = new BCryptPasswordEncoder();
                }
                """);
    }
}
