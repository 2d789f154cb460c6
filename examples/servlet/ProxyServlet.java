/*
 * Serves three request kinds: GET copies the content at the URL named by the url parameter into
 * the response body, POST sets a cookie holding the session id and redirects to the Referer, and
 * HEAD sets a cookie and a Link header. Further cookies are built in static and instance fields
 * and a static initializer.
 */
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProxyServlet extends HttpServlet {
    private static final List<Cookie> DEFAULTS = new ArrayList<>();
    private static final Cookie[] LANGUAGES = {new Cookie("lang", "en")};
    private final Cookie shared = new Cookie("shared", "1");

    static {
        // The static block runs once when the class loads and puts one theme cookie into DEFAULTS.
        Cookie theme = new Cookie("theme", "dark");
        DEFAULTS.add(theme);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        URL target = new URL(req.getParameter("url"));
        target.openStream().transferTo(resp.getOutputStream());
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String referer = req.getHeader("Referer");
        URL back = new URL(referer);
        // getSession creates a session when the request has none, so there is always an id to
        // store.
        Cookie session = new Cookie("session", req.getSession().getId());
        session.setHttpOnly(false);
        resp.addCookie(session);
        // The cookie is added before the redirect, since sendRedirect commits the response and
        // later headers would be lost.
        resp.sendRedirect(back.toString());
    }

    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        URL home = new URL("https://example.com/");
        Cookie seen = new Cookie("seen", "1");
        seen.setHttpOnly(true);
        resp.addCookie(seen);
        // The value is the home URL, a semicolon and the raw query string; with no query string
        // getQueryString returns null and the header ends in the text null.
        resp.setHeader("Link", home + "; " + req.getQueryString());
    }
}
