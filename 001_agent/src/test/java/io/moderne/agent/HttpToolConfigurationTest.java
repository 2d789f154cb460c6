/*
 * Tests how tool URLs are parsed and compared. It covers Resource.equalsOrigin for full URLs, bare
 * host:port text and scp-style SSH origins, isResource for exact origins, findOrigin for choosing
 * among tools, and the scheme-less form that getApiUrl returns.
 */
package io.moderne.agent;

import io.moderne.agent.artifact.config.MavenConfiguration;
import io.moderne.agent.scm.config.GithubConfiguration;

import java.util.List;

import org.junit.jupiter.api.Test;

import static io.moderne.agent.AgentTest.url;
import static org.junit.jupiter.api.Assertions.*;

class HttpToolConfigurationTest {
    /**
     * Builds a GithubConfiguration, used here as any tool that has just a URL.
     */
    static HttpToolConfiguration tool(String url) throws Exception {
        return new GithubConfiguration(url(url), null, false, false);
    }

    @Test
    void parsesFullUrlsBareAndSshOrigins() throws Exception {
        HttpToolConfiguration.Resource api = HttpToolConfiguration.Resource.create("https://host:8443/api/v1");
        // Doubled and trailing slashes don't change the origin, and text without a scheme matches
        // the https origin; a different scheme or a missing port does not match.
        assertTrue(api.equalsOrigin(HttpToolConfiguration.Resource.create("https://host:8443/api//v1/")));
        assertTrue(api.equalsOrigin(HttpToolConfiguration.Resource.create("host:8443/api/v1")));
        assertFalse(api.equalsOrigin(HttpToolConfiguration.Resource.create("http://host:8443/api/v1")));
        assertFalse(api.equalsOrigin(HttpToolConfiguration.Resource.create("https://host/api/v1")));
        // scp-style: a word after the colon starts the path, digits stay a port.
        HttpToolConfiguration.Resource team = HttpToolConfiguration.Resource.create("https://code.example.net/team");
        assertTrue(team.equalsOrigin(HttpToolConfiguration.Resource.create("git@code.example.net:team")));
        assertTrue(team.equalsOrigin(HttpToolConfiguration.Resource.create("git@code.example.net:22/team")));

        // Default ports drop out: 443 for https, and 80, 443 or 22 when there is no scheme.
        assertTrue(tool("https://github.com").isResource("github.com"));
        assertTrue(tool("https://github.com").isResource("https://github.com:443/"));
        assertTrue(tool("https://github.com").isResource("git@github.com:22"));
        assertFalse(tool("https://github.com").isResource("https://github.com:8443"));
        // Any path beyond the origin makes it a different resource.
        assertFalse(tool("https://github.com").isResource("https://github.com/org"));
    }

    @Test
    void findOriginTakesTheLongestPathAcrossToolsAndAlternateUrls() throws Exception {
        HttpToolConfiguration root = tool("https://example.com");
        HttpToolConfiguration sameRoot = tool("https://example.com/");
        MavenConfiguration maven = new MavenConfiguration();
        maven.setUrl(url("https://repo.example.org/maven"));
        maven.setAlternateUrls(List.of(url("https://example.com/artifacts/maven")));
        List<HttpToolConfiguration> tools = List.of(root, sameRoot);

        // For /artifacts/npm only the two roots match; they tie on length, and the first in the
        // list wins.
        assertSame(root, HttpToolConfiguration.findOrigin("https://example.com/artifacts/npm", tools, List.of(maven)));
        // Maven's alternate URL /artifacts/maven is a longer match than the root, so Maven wins.
        assertSame(maven, HttpToolConfiguration.findOrigin("https://example.com/artifacts/maven/a/b", tools, List.of(maven)));
        // A null list among the tool lists is passed over, and Maven's primary URL matches text
        // that has no scheme.
        assertSame(maven, HttpToolConfiguration.findOrigin("repo.example.org/maven/a", tools, null, List.of(maven)));
        // Subdomains match whole labels only.
        assertSame(root, HttpToolConfiguration.findOrigin("https://api.example.com/x", tools));
        // badexample.com only ends in the host text and does not match; the explicit :8080 differs
        // from the root's default port.
        assertNull(HttpToolConfiguration.findOrigin("https://badexample.com/x", tools));
        assertNull(HttpToolConfiguration.findOrigin("https://example.com:8080/x", tools));
    }

    @Test
    void apiUrlLeavesOutSchemeAndDefaultPort() throws Exception {
        // 443 is the https default and drops out; http keeps 443 because its own default is 80,
        // and it keeps 8080 as well.
        assertEquals("github.com/api/v3", tool("https://github.com:443/api/v3").getApiUrl());
        assertEquals("host:8080", tool("http://host:8080").getApiUrl());
        assertEquals("host:443", tool("http://host:443").getApiUrl());
    }
}
