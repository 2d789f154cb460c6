/*
 * Applies Spring web settings: remember-me and session-fixation options on HttpSecurity, an
 * allowed CORS origin, and the idle timeout of a session.
 */
import jakarta.servlet.http.HttpSession;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.cors.CorsConfiguration;

@CrossOrigin(origins = "*")
class WebConfig {
    void security(HttpSecurity http) throws Exception {
        // 7,776,000 seconds is 90 days.
        http.rememberMe(r -> r.useSecureCookie(false).tokenValiditySeconds(7776000).alwaysRemember(true))
                .sessionManagement(s -> s.sessionFixation().none());
    }

    void cors(CorsConfiguration cors) {
        cors.addAllowedOrigin("*");
    }

    void session(HttpSession session) {
        // The servlet API treats a negative interval as a session that never times out.
        session.setMaxInactiveInterval(-1);
    }
}
