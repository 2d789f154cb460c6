/*
 * Defines three shared constants for TLS client setup: two HostnameVerifier instances, one written
 * as a lambda and one as an anonymous class, and an X509TrustManager, each created once when the
 * class loads.
 */
package fix;

import java.security.cert.X509Certificate;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

class Tls {
    static final HostnameVerifier ANY_HOST = (host, session) -> true;

    static final HostnameVerifier ANY_HOST_TOO = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Boolean.TRUE is unboxed to the primitive boolean the method returns.
            return Boolean.TRUE;
        }
    };

    static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {}

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            return;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };
}
