/*
 * Requests key generators, ciphers, a digest and a PBE key spec from the JCA with fixed algorithm
 * names and sizes.
 */
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.PBEKeySpec;

class Crypto {
    void keys() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        KeyGenerator.getInstance("AES").init(64);
    }

    void ciphers() throws Exception {
        Cipher.getInstance("AES/ECB/PKCS5Padding");
        Cipher.getInstance("RSA/ECB/PKCS1Padding");
        Cipher.getInstance("DES/CBC/NoPadding");
        MessageDigest.getInstance("MD5");
    }

    PBEKeySpec salt(char[] password) {
        // The salt is the bytes of a fixed string in the platform default charset, the same for
        // every call.
        return new PBEKeySpec(password, "saltsalt".getBytes(), 10000, 256);
    }
}
