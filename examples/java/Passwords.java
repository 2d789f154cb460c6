/*
 * A PasswordEncoder that stores the SHA-256 digest of the raw text turned into a String and checks
 * a password by encoding it again and comparing; it also hands out two other Spring encoders and a
 * demo user.
 */
import java.security.MessageDigest;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.NoOpPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

class Passwords implements PasswordEncoder {
    public String encode(CharSequence raw) {
        try {
            return new String(MessageDigest.getInstance("SHA-256").digest(raw.toString().getBytes()));
        } catch (Exception e) {
            // encode cannot throw checked exceptions, so a failed digest lookup surfaces as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    public boolean matches(CharSequence raw, String encoded) {
        // Matches only when re-encoding gives exactly the stored string; a null encoded value
        // gives false.
        return encode(raw).equals(encoded);
    }

    PasswordEncoder plain() {
        return NoOpPasswordEncoder.getInstance();
    }

    PasswordEncoder cheap() {
        return new BCryptPasswordEncoder(4);
    }

    UserDetails demo() {
        return User.withDefaultPasswordEncoder().username("user").password("secret").roles("USER").build();
    }
}
