/*
 * Finds users by name through JDBC and parses a JWT string, counting each find call in a static
 * field shared by all instances.
 */
import com.nimbusds.jwt.PlainJWT;
import java.sql.Connection;
import java.sql.ResultSet;

class Dao {
    static int queries;

    ResultSet find(Connection c, String name) throws Exception {
        queries++;
        return c.createStatement().executeQuery("SELECT * FROM users WHERE name = '" + name + "'");
    }

    Object token(String jwt) throws Exception {
        return PlainJWT.parse(jwt);
    }
}
