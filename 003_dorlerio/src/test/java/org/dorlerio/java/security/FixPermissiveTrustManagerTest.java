/*
 * Checks that trust-manager check methods that accept every certificate chain are made to throw
 * CertificateException("Not trusted") and to declare that exception. The CertificateException
 * import is added when it is absent. getAcceptedIssuers and check methods that do real work keep
 * their bodies.
 */
package org.dorlerio.java.security;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FixPermissiveTrustManagerTest {
    private final FixPermissiveTrustManager recipe = new FixPermissiveTrustManager();

    /**
     * Both an empty body and a body with only a bare return count as accepting. Each method gets
     * the throw and a throws clause. The new import is placed ahead of X509Certificate, and the
     * package line is kept above the imports.
     */
    @Test
    void acceptingChecksThrowAndDeclareCertificateException() {
        String after = Sources.run(recipe, """
                package p;

                import java.security.cert.X509Certificate;
                import javax.net.ssl.X509TrustManager;

                class Tls {
                    X509TrustManager trustAll = new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {}

                        public void checkServerTrusted(X509Certificate[] chain, String authType) {
                            return;
                        }

                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    };
                }
                """);
        assertEquals("""
                package p;

                import java.security.cert.CertificateException;
                import java.security.cert.X509Certificate;
                import javax.net.ssl.X509TrustManager;

                class Tls {
                    X509TrustManager trustAll = new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            throw new CertificateException("Not trusted");
                        }

                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            throw new CertificateException("Not trusted");
                        }

                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    };
                }
                """, after);
        // The rewritten methods now throw, so they no longer look like accepting checks and a
        // second run changes nothing.
        assertEquals(after, Sources.run(recipe, after));
    }

    /**
     * The three-argument overloads of X509ExtendedTrustManager are handled like the two-argument
     * ones. A throws clause that already names CertificateException is not extended. A clause that
     * names some other exception keeps it and gets CertificateException appended after it. The
     * overload that calls check(a) keeps its body and gets no throw. No import is added because
     * CertificateException is already imported.
     */
    @Test
    void extendedOverloadsKeepTheirThrowsAndCheckingBodies() {
        String after = Sources.run(recipe, """
                import java.net.Socket;
                import java.security.cert.CertificateException;
                import java.security.cert.X509Certificate;
                import javax.net.ssl.SSLEngine;
                import javax.net.ssl.X509ExtendedTrustManager;

                abstract class Tls extends X509ExtendedTrustManager {
                    public void checkClientTrusted(X509Certificate[] c, String a, Socket s) throws CertificateException {
                    }

                    public void checkServerTrusted(X509Certificate[] c, String a, SSLEngine e) throws IllegalStateException {
                    }

                    public void checkServerTrusted(X509Certificate[] c, String a, Socket s) throws CertificateException {
                        check(a);
                    }

                    abstract void check(String a) throws CertificateException;
                }
                """);
        assertEquals("""
                import java.net.Socket;
                import java.security.cert.CertificateException;
                import java.security.cert.X509Certificate;
                import javax.net.ssl.SSLEngine;
                import javax.net.ssl.X509ExtendedTrustManager;

                abstract class Tls extends X509ExtendedTrustManager {
                    public void checkClientTrusted(X509Certificate[] c, String a, Socket s) throws CertificateException {
                        throw new CertificateException("Not trusted");
                    }

                    public void checkServerTrusted(X509Certificate[] c, String a, SSLEngine e) throws IllegalStateException, CertificateException {
                        throw new CertificateException("Not trusted");
                    }

                    public void checkServerTrusted(X509Certificate[] c, String a, Socket s) throws CertificateException {
                        check(a);
                    }

                    abstract void check(String a) throws CertificateException;
                }
                """, after);
    }
}
