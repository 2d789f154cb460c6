/*
 * Tests how the Agent resolves URL or origin text to a configured tool and to an SCM type, and the
 * Micrometer counter those lookups update. It also tests how an organization source configuration
 * overrides one set directly on the builder. The url helper is shared with the other test classes
 * here.
 */
package io.moderne.agent;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.moderne.agent.artifact.config.MavenConfiguration;
import io.moderne.agent.scm.RepositoryScmType;
import io.moderne.agent.scm.config.BitbucketCloudConfiguration;
import io.moderne.agent.scm.config.GitLabConfiguration;
import io.moderne.agent.scm.config.GithubConfiguration;

import java.net.URI;
import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AgentTest {
    /**
     * Goes through URI.create so that test URLs are parsed as URIs before becoming URLs;
     * ConnectivityTest and HttpToolConfigurationTest import it statically.
     */
    static URL url(String url) throws Exception {
        return URI.create(url).toURL();
    }

    /**
     * The organization tests need a configuration with only its URL set.
     */
    static OrganizationConfiguration org(String url) throws Exception {
        OrganizationConfiguration org = new OrganizationConfiguration();
        org.setUrl(url(url));
        return org;
    }

    @Test
    void findsToolsByTypeAndOriginAndCountsLookups() throws Exception {
        // Lookups count on Metrics' global registry, so a simple registry is attached for this
        // test and removed in finally, where later tests will not see its counts.
        SimpleMeterRegistry registry = new SimpleMeterRegistry();
        Metrics.globalRegistry.add(registry);
        try {
            GithubConfiguration github = new GithubConfiguration(url("https://github.com"), null, false, false);
            GitLabConfiguration gitlab = new GitLabConfiguration(url("https://git.example.com/gitlab"), null, false, false);
            MavenConfiguration maven = new MavenConfiguration();
            maven.setUrl(url("https://git.example.com/gitlab/api/packages/maven"));
            Agent agent = Agent.builder()
                    .githubConfigurations(List.of(github))
                    .gitLabConfigurations(List.of(gitlab))
                    .mavenConfigurations(List.of(maven))
                    .bitbucketCloudConfiguration(new BitbucketCloudConfiguration(url("https://bitbucket.org"), null, false, false))
                    .build();

            assertSame(github, agent.findTool(URI.create("https://github.com/org/repo")));
            // The Maven URL also lies under the GitLab tool's URL, and the Maven tool's longer
            // path wins.
            assertSame(maven, agent.findTool("https://git.example.com/gitlab/api/packages/maven/org/a/1.0"));
            // Origin text without a scheme still resolves, and the GitLab path prefix matches it
            // while Maven's longer path does not.
            assertEquals(RepositoryScmType.GITLAB, agent.getRepositoryScmType("git.example.com/gitlab/group/repo"));
            assertEquals(RepositoryScmType.BITBUCKET_CLOUD, agent.getRepositoryScmType("https://bitbucket.org/ws/repo"));
            assertTrue(agent.hasTool("https://github.com"));
            // Four tools: GitHub, GitLab, Maven and Bitbucket Cloud.
            assertEquals(4, agent.allHttpTools().size());
            assertEquals(List.of(github), agent.findToolsOfType(GithubConfiguration.class));
            assertEquals(List.of(maven), agent.findToolsOfType(MavenConfiguration.class));

            // No tool matches: the lookup counts as failed and there is no SCM type.
            assertFalse(agent.hasTool("https://gitlab.com/group/repo"));
            assertThrows(IllegalArgumentException.class, () -> agent.getRepositoryScmType("https://gitlab.com/group/repo"));
            // A tool that is no code host has no SCM type either.
            assertThrows(IllegalArgumentException.class, () -> agent.getRepositoryScmType("https://git.example.com/gitlab/api/packages/maven"));

            // The eight counted lookups are the findTool, hasTool and getRepositoryScmType calls.
            // Only the two on gitlab.com find no tool. The Maven-URL call finds its tool before
            // throwing, so six succeed.
            assertEquals(6, registry.get("moderne.agent.find.tool").tag("outcome", "success").counter().count());
            assertEquals(2, registry.get("moderne.agent.find.tool").tag("outcome", "failed").counter().count());
        } finally {
            Metrics.globalRegistry.remove(registry);
        }
    }

    @Test
    void organizationSourceTakesPrecedence() throws Exception {
        OrganizationConfiguration direct = org("https://orgs.example.com");
        OrganizationConfiguration service = org("https://service.example.com");
        // Set directly through the builder, the organization configuration is found by its URL.
        Agent agent = Agent.builder().organizationConfiguration(direct).build();
        assertSame(direct, agent.findTool("https://orgs.example.com/api"));

        // A source with a service replaces the direct configuration for
        // getOrganizationConfiguration, findTool and allHttpTools alike.
        agent.setOrganizationSourceConfiguration(new OrganizationSourceConfiguration(service, null, null, null, null));
        assertSame(service, agent.getOrganizationConfiguration());
        assertNull(agent.findTool("https://orgs.example.com/api"));
        assertSame(service, agent.findTool("https://service.example.com/api"));
        assertEquals(List.of(service), agent.allHttpTools());

        // A source without a service hides the directly set configuration too.
        agent.setOrganizationSourceConfiguration(new OrganizationSourceConfiguration());
        assertNull(agent.getOrganizationConfiguration());
        assertTrue(agent.allHttpTools().isEmpty());
    }
}
