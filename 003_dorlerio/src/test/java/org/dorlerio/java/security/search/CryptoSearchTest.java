/*
 * Checks the cryptography search recipes with assertMarks. Each recipe marks a call or
 * construction whose constant arguments name a weak choice, and the message quotes the value it
 * found. The last case instead runs two files through Sources.run, to show that what one file
 * records is not applied to the next.
 */
package org.dorlerio.java.security.search;

import org.dorlerio.java.security.Sources;
import org.junit.jupiter.api.Test;

import static org.dorlerio.java.security.Sources.assertMarks;
import static org.junit.jupiter.api.Assertions.assertEquals;

class CryptoSearchTest {

    /**
     * Thresholds shown: a symmetric key of 64 bits is marked and 256 is not. An RSA spec of 1024
     * is marked with a 2048 minimum. The EC curve secp112r1 is marked and secp256r1 is not.
     */
    @Test
    void inadequateKeySize() {
        assertMarks(new FindInadequateKeySize(), """
                import java.security.spec.*;
                import javax.crypto.KeyGenerator;
                class A {
                    void f() throws Exception {
                        /*~~(Inadequate symmetric key size: 64 bits. Use at least 128 bits.)~~>*/KeyGenerator.getInstance("AES").init(64);
                        KeyGenerator.getInstance("AES").init(256);
                        /*~~(Inadequate RSA key size: 1024 bits. Use at least 2048 bits.)~~>*/new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4);
                        /*~~(Inadequate EC curve: 'secp112r1' is below 224 bits. Use a curve such as 'secp256r1' or 'secp384r1'.)~~>*/new ECGenParameterSpec("secp112r1");
                        new ECGenParameterSpec("secp256r1");
                    }
                }
                """);
    }

    /**
     * The algorithm is taken from getInstance, even through the local ec, and matched regardless
     * of case ("ec"). For EC the minimum is 224, so 160 is marked and 256 is not. For DSA, 1024 is
     * marked against 2048. A generator from a parameter has no known algorithm, so it gets the
     * general message, and 256 is below its 2048 minimum.
     */
    @Test
    void keyPairSizeIsJudgedByTheAlgorithmOfTheGeneratorOrElse2048() {
        assertMarks(new FindInadequateKeySize(), """
                import java.security.KeyPairGenerator;
                class A {
                    void f(KeyPairGenerator unknown) throws Exception {
                        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
                        ec.initialize(256);
                        /*~~(Inadequate EC key size: 160 bits. Use at least 224 bits.)~~>*/ec.initialize(160);
                        KeyPairGenerator.getInstance("ec").initialize(256);
                        /*~~(Inadequate DSA key size: 1024 bits. Use at least 2048 bits.)~~>*/KeyPairGenerator.getInstance("DSA").initialize(1024);
                        /*~~(Inadequate asymmetric key size: 256 bits. Use at least 2048 bits for RSA/DSA (or 224+ for EC).)~~>*/unknown.initialize(256);
                    }
                }
                """);
    }

    /**
     * ECB is marked, and so is CBC with PKCS5Padding, matched regardless of case, with spaces
     * around the slashes and a provider argument. CBC with NoPadding is not marked. RSA
     * transformations are left to the RSA recipe, and a bare "AES" names no mode, so neither is
     * marked.
     */
    @Test
    void insecureCipherModeLeavesRsaAndIncompleteTransformationsAlone() {
        assertMarks(new FindInsecureCipherMode(), """
                import javax.crypto.Cipher;
                class A {
                    void f() throws Exception {
                        /*~~(Insecure cipher mode: "AES/ECB/PKCS5Padding" uses ECB, which leaks plaintext patterns. Use an authenticated mode such as GCM.)~~>*/Cipher.getInstance("AES/ECB/PKCS5Padding");
                        /*~~(Insecure padding for CBC mode: "aes / cbc / pkcs5padding" is vulnerable to padding oracle attacks. Use an authenticated mode such as GCM, or CBC with `NoPadding`.)~~>*/Cipher.getInstance("aes / cbc / pkcs5padding", "SunJCE");
                        Cipher.getInstance("AES/CBC/NoPadding");
                        Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        Cipher.getInstance("AES");
                    }
                }
                """);
    }

    /**
     * A bare "RSA" and a lower-case PKCS1 transformation are both marked, with the string quoted
     * as written. OAEP and non-RSA transformations are not.
     */
    @Test
    void rsaWithoutOaep() {
        assertMarks(new FindRsaWithoutOaep(), """
                import javax.crypto.Cipher;
                class A {
                    void f() throws Exception {
                        /*~~(RSA without OAEP: "RSA" is vulnerable to padding oracle attacks. Use RSA/ECB/OAEPWithSHA-256AndMGF1Padding instead.)~~>*/Cipher.getInstance("RSA");
                        /*~~(RSA without OAEP: "rsa/ecb/pkcs1padding" is vulnerable to padding oracle attacks. Use RSA/ECB/OAEPWithSHA-256AndMGF1Padding instead.)~~>*/Cipher.getInstance("rsa/ecb/pkcs1padding");
                        Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                        Cipher.getInstance("AES/GCM/NoPadding");
                    }
                }
                """);
    }

    /**
     * Cipher, MessageDigest and Mac names are all checked, the bare "SHA" among them. new
     * NullCipher is marked with its own message instead of an algorithm name.
     */
    @Test
    void weakCryptoAlgorithm() {
        assertMarks(new FindWeakCryptoAlgorithm(), """
                import java.security.MessageDigest;
                import javax.crypto.*;
                class A {
                    void f() throws Exception {
                        /*~~(Weak cryptographic algorithm: DES/CBC/PKCS5Padding)~~>*/Cipher.getInstance("DES/CBC/PKCS5Padding");
                        /*~~(Weak cryptographic algorithm: SHA)~~>*/MessageDigest.getInstance("SHA");
                        Cipher.getInstance("AES/GCM/NoPadding");
                        /*~~(Weak cryptographic algorithm: HmacMD5)~~>*/Mac.getInstance("HmacMD5");
                        Mac.getInstance("HmacSHA256");
                        Cipher c = /*~~(NullCipher performs no encryption and leaves data in plaintext)~~>*/new NullCipher();
                    }
                }
                """);
    }

    /**
     * Hardcoded salts are found from a literal's getBytes and from an array initializer held in a
     * local. A local new byte[8] gets the length message because 8 is below 16. An inline new
     * byte[16] passes, and a salt from a parameter has no known value, so it is not marked.
     */
    @Test
    void predictableSaltIsHardcodedOrShorterThan16Bytes() {
        assertMarks(new FindPredictableSalt(), """
                import javax.crypto.spec.*;
                class A {
                    void f(char[] pw, byte[] random) {
                        /*~~(Hardcoded salt in PBEParameterSpec. Use SecureRandom to generate a unique salt.)~~>*/new PBEParameterSpec("saltsalt".getBytes(), 1000);
                        byte[] fixed = {1, 2, 3};
                        /*~~(Hardcoded salt in PBEKeySpec. Use SecureRandom to generate a unique salt.)~~>*/new PBEKeySpec(pw, fixed, 1000, 256);
                        byte[] small = new byte[8];
                        /*~~(Salt in PBEKeySpec is shorter than 16 bytes. Use a salt of at least 16 bytes.)~~>*/new PBEKeySpec(pw, small, 1000, 256);
                        new PBEKeySpec(pw, new byte[16], 1000, 256);
                        new PBEKeySpec(pw, random, 1000, 256);
                    }
                }
                """);
    }

    /**
     * File A gives a field named salt a fixed initializer. In file B a parameter of the same name
     * must not be marked, so B, taken with get(1), comes back unchanged.
     */
    @Test
    void saltsRecordedInOneFileAreNotLookedUpInTheNext() {
        String second = """
                import javax.crypto.spec.PBEKeySpec;
                class B {
                    PBEKeySpec f(char[] pw, byte[] salt) {
                        return new PBEKeySpec(pw, salt, 1000, 256);
                    }
                }
                """;
        assertEquals(second, Sources.run(new FindPredictableSalt(), """
                import javax.crypto.spec.PBEKeySpec;
                class A {
                    byte[] salt = {1, 2};
                }
                """, second).get(1));
    }
}
