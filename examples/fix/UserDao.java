/*
 * Looks up users through JDBC, each method creating a new Statement on the caller's connection.
 */
package fix;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class UserDao {
    ResultSet byName(Connection conn, String name, int age) throws SQLException {
        Statement stmt = conn.createStatement();
        return stmt.executeQuery("SELECT * FROM users WHERE name = '" + name + "' AND age > " + age);
    }

    int search(Connection conn, String q) throws SQLException {
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("SELECT id FROM users WHERE name LIKE '%" + q + "%'");
        // Only the first row's id is read; when the query finds no row the result is -1.
        return rs.next() ? rs.getInt(1) : -1;
    }
}
