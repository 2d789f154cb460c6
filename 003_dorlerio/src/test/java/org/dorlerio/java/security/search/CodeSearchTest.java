package org.dorlerio.java.security.search;

import org.junit.jupiter.api.Test;

import static org.dorlerio.java.security.Sources.assertMarks;

class CodeSearchTest {

    /**
     * Only a concatenation passed directly as the query argument is marked, including
     * prepareStatement with an extra argument. A query with a ? placeholder is not marked, and
     * neither is a concatenation first stored in a local and then executed.
     */
    @Test
    void sqlInjectionOnlyWhereTheQueryArgumentIsAConcatenation() {
        assertMarks(new FindSqlInjection(), """
                import java.sql.*;
                class A {
                    void f(Connection c, Statement s, String id) throws Exception {
                        /*~~(SQL query built with string concatenation. Use parameterized queries to prevent SQL injection.)~~>*/s.executeQuery("select * from t where id = " + id);
                        /*~~(SQL query built with string concatenation. Use parameterized queries to prevent SQL injection.)~~>*/c.prepareStatement("select * from t where id = '" + id + "'", 1);
                        c.prepareStatement("select * from t where id = ?");
                        String q = "delete from t where id = " + id;
                        s.execute(q);
                    }
                }
                """);
    }

    /**
     * Parsing with PlainJWT and constructing a PlainJWT are marked, each with its own message.
     * SignedJWT.parse is not marked.
     */
    @Test
    void unsignedJwt() {
        assertMarks(new FindUnsignedJwt(), """
                import com.nimbusds.jwt.*;
                class A {
                    Object f(JWTClaimsSet claims, String token) throws Exception {
                        SignedJWT.parse(token);
                        /*~~(Parsing an unsigned JWT (PlainJWT) accepts tokens with no integrity protection (CWE-347))~~>*/PlainJWT.parse(token);
                        return /*~~(Unsigned JWT (PlainJWT) lacks integrity protection and can be forged (CWE-347))~~>*/new PlainJWT(claims);
                    }
                }
                """);
    }

    /**
     * Each '@' in the source is replaced by the mark before the comparison. Marked: a plain
     * assignment, a class-qualified compound assignment, this.count++, a prefix decrement, and
     * writes in a lambda and in an anonymous class method inside the instance method. Unmarked:
     * the static initializer, the constructor, the static method, the instance field, an element
     * write into a static array and a read.
     */
    @Test
    void staticFieldWritesFromInstanceMethodsOnly() {
        String mark = "/*~~(Instance method writes to a static field. Static state mutated from an instance method is shared " +
                "across instances and is not inherently thread-safe; make the method `static` or move the state behind a " +
                "thread-safe accessor.)~~>*/";
        String source = """
                class A {
                    static int count;
                    static int[] slots = new int[1];
                    int own;
                    static { count = 1; }
                    A() { count = 2; }
                    static void reset() { count = 0; count++; }
                    void instance() {
                        @count = 4;
                        @A.count += 1;
                        @this.count++;
                        @--count;
                        own = 5;
                        slots[0] = 1;
                        int negated = -count;
                        Runnable r = () -> @count = 6;
                        new Object() { void g() { @count = 7; } };
                    }
                }
                """;
        assertMarks(new FindInstanceMethodStaticFieldWrite(), source.replace("@", mark));
    }
}
