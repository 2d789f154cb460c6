/*
 * Checks configuration beans in two ways. The first is the host check that validate() records for
 * isValid() on an HTTP tool. The second is the Jakarta Bean Validation constraints, run through
 * one shared default Validator. violations turns each violation into a "property: message" string
 * and collects them in a set, so each assertion compares the whole set and fails on any extra or
 * missing message. generic builds a GenericHttpToolConfiguration from a URL and credentials, where
 * null leaves a field unset.
 */
package io.moderne.agent;

import io.moderne.agent.artifact.config.ArtifactoryConfiguration;
import io.moderne.agent.httptools.GenericHttpToolConfiguration;
import io.moderne.agent.ui.MoreHelpLink;
import io.moderne.agent.ui.UiConfiguration;

import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static io.moderne.agent.AgentTest.url;
import static org.junit.jupiter.api.Assertions.*;

class ValidationTest {
    static final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * The set drops duplicates and order, so two identical violations would show as one entry.
     */
    static Set<String> violations(Object bean) {
        return validator.validate(bean).stream()
                .map(v -> v.getPropertyPath() + ": " + v.getMessage())
                .collect(Collectors.toSet());
    }

    static GenericHttpToolConfiguration generic(URL url, String username, String password, String token) {
        GenericHttpToolConfiguration tool = new GenericHttpToolConfiguration();
        tool.setUrl(url);
        tool.setUsername(username);
        tool.setPassword(password);
        tool.setBearerToken(token);
        return tool;
    }

    @Test
    void validateResolvesTheHost() throws Exception {
        // Validity follows the host name. localhost resolves and passes even on port 1, while
        // names under the reserved .invalid domain never resolve, so the second tool is invalid.
        HttpToolConfiguration tool = generic(url("http://localhost:1/api"), null, null, null);
        tool.validate();
        assertTrue(tool.isValid());
        tool = generic(url("https://unknown.invalid/api"), null, null, null);
        tool.validate();
        assertFalse(tool.isValid());
    }

    @Test
    void constraintAnnotations() throws Exception {
        // Basic credentials with a whitespace-only bearer token give no violation, so a blank
        // token does not count as a second authentication scheme.
        assertEquals(Set.of(), violations(generic(url("https://example.com"), "user", "pass", " ")));
        // With no credentials the one-scheme rule stays quiet, and only the missing URL is
        // reported.
        assertEquals(Set.of("url: URL must be provided"), violations(generic(null, null, null, null)));
        assertEquals(Set.of("atMostOneAuthConfiguration: Only 1 authentication scheme is allowed. " +
                            "Configure either basic or bearer authentication."),
                violations(generic(url("https://example.com"), "user", "pass", "token")));
        // new URL accepts all three strings, so the constraint rejects them, not parsing: a
        // non-http scheme, an empty host, and a host containing a space.
        for (String invalid : List.of("ftp://example.com/", "https:///path", "https://exa mple.com/")) {
            URL url = new URL(invalid);
            assertEquals(Set.of("url: must be an http or https URL with a host, was " + url),
                    violations(generic(url, null, null, null)), invalid);
        }

        ArtifactoryConfiguration artifactory = new ArtifactoryConfiguration();
        artifactory.setUrl(url("https://artifacts.example.com"));
        artifactory.setAstQueryFilters(List.of());
        // The size is checked on its own because the message is compared only by its prefix on the
        // next line.
        assertEquals(1, validator.validate(artifactory).size());
        assertTrue(violations(artifactory).iterator().next().startsWith("astQueryFilters: Artifactory query must be provided."));

        // Three links is the most allowed; the fourth produces the moreHelp message.
        assertEquals(Set.of(), violations(new UiConfiguration(Collections.nCopies(3, new MoreHelpLink()))));
        assertEquals(Set.of("moreHelp: Cannot configure more than 3 help links"),
                violations(new UiConfiguration(Collections.nCopies(4, new MoreHelpLink()))));
    }
}
