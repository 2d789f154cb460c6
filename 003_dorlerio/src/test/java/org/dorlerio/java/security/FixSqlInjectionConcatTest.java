/*
 * Checks that a Statement created from a Connection and executed with a concatenated query becomes
 * a PreparedStatement. The string pieces are merged into one query with ? placeholders, each
 * concatenated operand becomes a setter typed from its declared type, and the execute call loses
 * its argument. Statements whose use or query shape doesn't fit stay byte-identical.
 */
package org.dorlerio.java.security;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FixSqlInjectionConcatTest {
    private final FixSqlInjectionConcat recipe = new FixSqlInjectionConcat();

    /**
     * Traced: "... name = '" + name + "' AND age > " + age loses the quotes around name along with
     * the operand, giving "name = ? AND age > ?". name is a String, so it becomes setString(1,
     * name), and age is an int, so it becomes setInt(2, age). The Statement import is swapped for
     * PreparedStatement and the declared type changes to match. With no concatenation left, a
     * second run prints the same text.
     */
    @Test
    void concatenationBecomesPreparedStatementWithTypedBinds() {
        String after = Sources.run(recipe, """
                package p;

                import java.sql.Connection;
                import java.sql.ResultSet;
                import java.sql.Statement;

                class Dao {
                    ResultSet find(Connection conn, String name, int age) throws Exception {
                        Statement stmt = conn.createStatement();
                        return stmt.executeQuery("SELECT * FROM users WHERE name = '" + name + "' AND age > " + age);
                    }
                }
                """);
        assertEquals("""
                package p;

                import java.sql.Connection;
                import java.sql.PreparedStatement;
                import java.sql.ResultSet;

                class Dao {
                    ResultSet find(Connection conn, String name, int age) throws Exception {
                        PreparedStatement stmt = conn.prepareStatement("SELECT * FROM users WHERE name = ? AND age > ?");
                        stmt.setString(1, name);
                        stmt.setInt(2, age);
                        return stmt.executeQuery();
                    }
                }
                """, after);
        assertEquals(after, Sources.run(recipe, after));
    }

    /**
     * The createStatement arguments (scroll type, concurrency) move after the query in
     * prepareStatement. A % wildcard inside the quotes moves into the bound value, as in q + "%"
     * and "%" + q. The UUID is bound with setObject. The setters go inside the if block, just
     * before executeUpdate, rather than at the declaration. The wildcard java.sql import is kept.
     */
    @Test
    void likeWildcardsMoveIntoTheBindAndSettersGoIntoTheSinksBlock() {
        String after = Sources.run(recipe, """
                import java.sql.*;
                import java.util.UUID;

                class Dao {
                    void run(Connection conn, String q, UUID id, boolean more) throws SQLException {
                        Statement s = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                        if (more) {
                            s.executeUpdate("UPDATE t SET m = 1 WHERE n LIKE '" + q + "%' OR id = '" + id + "' OR n LIKE '%" + q + "'");
                        }
                    }
                }
                """);
        assertEquals("""
                import java.sql.*;
                import java.util.UUID;

                class Dao {
                    void run(Connection conn, String q, UUID id, boolean more) throws SQLException {
                        PreparedStatement s = conn.prepareStatement("UPDATE t SET m = 1 WHERE n LIKE ? OR id = ? OR n LIKE ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                        if (more) {
                            s.setString(1, q + "%");
                            s.setObject(2, id);
                            s.setString(3, "%" + q);
                            s.executeUpdate();
                        }
                    }
                }
                """, after);
    }

    /**
     * Each statement here stays unchanged: one closed after its use, one executed twice, a CALL
     * query, an operand that is a method chain, a query built only from literals, and one where
     * literal text ('Mr. ') shares the quotes with the operand.
     */
    @Test
    void leavesStatementsItCannotRewriteSafely() {
        String source = """
                import java.sql.Connection;
                import java.sql.Statement;

                class Dao {
                    void run(Connection conn, String n, StringBuilder sb) throws Exception {
                        Statement closed = conn.createStatement();
                        closed.execute("DELETE FROM t WHERE n = '" + n + "'");
                        closed.close();
                        Statement twice = conn.createStatement();
                        twice.execute("DELETE FROM t WHERE n = '" + n + "'");
                        twice.execute("DELETE FROM u WHERE n = '" + n + "'");
                        Statement noKeyword = conn.createStatement();
                        noKeyword.execute("CALL purge('" + n + "')");
                        Statement chained = conn.createStatement();
                        chained.execute("DELETE FROM t WHERE n = '" + sb.append(n).toString() + "'");
                        Statement literal = conn.createStatement();
                        literal.execute("DELETE FROM t " + "WHERE n = 'x'");
                        Statement titled = conn.createStatement();
                        titled.execute("DELETE FROM t WHERE n = 'Mr. " + n + "'");
                    }
                }
                """;
        assertEquals(source, Sources.run(recipe, source));
    }
}
