/*
 * Groups several library calls side by side: a static counter, key, cipher and password-hashing
 * setup, Spring Security remember-me and session settings, a user lookup by name, and parsing of a
 * signed JWT. The methods share no state apart from the static count.
 */
import com.nimbusds.jwt.SignedJWT;
import jakarta.servlet.http.HttpSession;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import javax.crypto.Cipher;
import javax.crypto.spec.PBEKeySpec;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.web.bind.annotation.CrossOrigin;

@CrossOrigin(origins = "https://app.example.com")
class Clean {
    static int instances;

    static void count() {
        instances++;
    }

    void crypto(char[] password) throws Exception {
        KeyPairGenerator.getInstance("RSA").initialize(3072);
        Cipher.getInstance("AES/GCM/NoPadding");
        Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        // Sixteen bytes of salt, filled by SecureRandom on the next line, are then handed to the
        // PBE key spec with 210000 iterations.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        new PBEKeySpec(password, salt, 210000, 256);
        new BCryptPasswordEncoder(12);
    }

    void web(HttpSecurity http, HttpSession session) throws Exception {
        // 14 * 86400 is fourteen days in seconds, 1,209,600.
        http.rememberMe(r -> r.useSecureCookie(true).tokenValiditySeconds(14 * 86400))
                .sessionManagement(s -> s.sessionFixation().migrateSession());
        // 900 seconds gives this session a fifteen-minute idle limit.
        session.setMaxInactiveInterval(900);
    }

    ResultSet find(Connection c, String name) throws Exception {
        // The name is bound as parameter 1 rather than placed in the SQL text.
        var statement = c.prepareStatement("SELECT * FROM users WHERE name = ?");
        statement.setString(1, name);
        return statement.executeQuery();
    }

    Object token(String jwt) throws Exception {
        return SignedJWT.parse(jwt);
    }
}
