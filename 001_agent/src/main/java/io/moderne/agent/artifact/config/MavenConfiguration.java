/*
 * Holds the settings for one Maven repository (URL, optional credentials, proxy, alternate URLs,
 * local cache path, flags and read timeout) and checks that the repository can be reached. Getters
 * replace unset nullable fields with defaults. The connectivity check always runs the inherited
 * check. For hosts starting with "maven.pkg." it also requires HTTPS and asks the matching "api."
 * host which OAuth scopes the credentials carry, then combines both results. Problems go to the
 * validator context when one is given; otherwise they surface as errors in the returned Mono.
 */
package io.moderne.agent.artifact.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.httptools.BasicAuthHttpToolConfiguration;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Slf4j
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class MavenConfiguration implements BasicAuthHttpToolConfiguration {
    @NotNull(message = "Maven URL must be provided")
    @ValidURL
    URL url;

    /**
     * Credentials are left out of Lombok's toString and marked transient for Java serialization.
     */
    @ToString.Exclude
    transient @Nullable String username;
    @ToString.Exclude
    transient @Nullable String password;

    @Nullable
    ProxyConfig proxy;

    @Nullable
    List<URL> alternateUrls;

    @Nullable
    String localRepository;

    boolean valid;

    boolean skipSsl;
    boolean skipValidateConnectivity;

    @Nullable
    Boolean releases;

    @Nullable
    Boolean snapshots;

    @Nullable
    Boolean astSource;

    @Nullable
    Boolean recipeSource;

    @Nullable
    Duration readTimeout;

    @Override
    public List<URL> getAlternateUrls() {
        // Never returns null, so callers can iterate without a check; an unset list reads as
        // empty.
        return alternateUrls == null ? Collections.emptyList() : alternateUrls;
    }

    /**
     * When unset, the folder ".moderne-maven" under the user's home is used, e.g.
     * /home/a/.moderne-maven for home /home/a; otherwise the configured string becomes the path as
     * given.
     */
    public Path getLocalRepository() {
        return localRepository == null ?
                Path.of(System.getProperty("user.home")).resolve(".moderne-maven") :
                Path.of(localRepository);
    }

    @Override
    public Duration getReadTimeout() {
        // A null timeout reads as 60 seconds.
        return Objects.requireNonNullElse(readTimeout, Duration.ofSeconds(60));
    }

    /**
     * Null counts as enabled, so only an explicit false turns this off; the three flags below
     * follow the same rule.
     */
    public Boolean getReleases() {
        return releases == null || releases;
    }

    public Boolean getSnapshots() {
        return snapshots == null || snapshots;
    }

    public boolean isAstSource() {
        return astSource == null || astSource;
    }

    public boolean isRecipeSource() {
        return recipeSource == null || recipeSource;
    }

    public URI getUri() {
        try {
            // The checked URISyntaxException is rethrown unchecked so callers need no try block.
            return url.toURI();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Mono<Boolean> checkConnectivity(@Nullable ConstraintValidatorContext context, WebClient.Builder webClientBuilder) {
        // Built first because it is the whole answer for ordinary hosts and one half of the answer
        // for package hosts.
        Mono<Boolean> rootResult = BasicAuthHttpToolConfiguration.super.checkConnectivity(context, webClientBuilder);
        if (url.getHost().startsWith("maven.pkg.")) {
            if (!url.getProtocol().equals("https")) {
                if (context != null) {
                    context.disableDefaultConstraintViolation();
                    context.buildConstraintViolationWithTemplate("Connection verification failed. " +
                            "GitHub Packages Maven repository requires HTTPS protocol.\n" +
                            "\tVerify configuration url and credentials."
                    ).addConstraintViolation();
                }
                // A non-HTTPS package URL fails at once, without contacting the API host.
                return Mono.just(false);
            }
            // Maps the package host to its API host, e.g. maven.pkg.github.com becomes
            // api.github.com.
            String apiHost = url.getHost().replace("maven.pkg.", "api.");
            String authHeader;
            // The request carries Basic auth only when both username and password are set;
            // otherwise it is sent with no Authorization header.
            if (getUsername() != null && getPassword() != null) {
                authHeader = createEncodedBasicAuthHeader();
            } else {
                authHeader = null;
            }
            // A HEAD request is enough because only the response headers are read.
            Mono<Boolean> hasScope = webClientBuilder
                    .baseUrl("https://" + apiHost)
                    .build()
                    .head()
                    .headers(headers -> {
                        if (authHeader != null) {
                            headers.set(HttpHeaders.AUTHORIZATION, authHeader);
                        }
                        headers.add(HttpHeaders.USER_AGENT, "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36");
                    })
                    .retrieve()
                    .toBodilessEntity()
                    .flatMap(response -> {
                        Set<String> scopes = new HashSet<>();
                        // A missing scopes header leaves the set empty, which then fails the scope
                        // test below.
                        List<String> headers = response.getHeaders().get("x-oauth-scopes");
                        if (headers != null && !headers.isEmpty()) {
                            // Parse comma-separated scopes from each header
                            for (String header : headers) {
                                // Each header value is split on commas and trimmed, with blanks
                                // dropped, e.g. "repo, read:packages" gives {repo, read:packages}.
                                scopes.addAll(Arrays.stream(header.split(","))
                                        .map(String::trim)
                                        .filter(s -> !s.isEmpty())
                                        .collect(Collectors.toSet()));
                            }
                        }
                        // "repo" is required, plus either the read or the write packages scope.
                        boolean hasRequiredScopes = scopes.contains("repo") &&
                                (scopes.contains("read:packages") || scopes.contains("write:packages"));
                        if (!hasRequiredScopes) {
                            String message = "Not all expected o-auth scopes are available for GitHub Packages Maven repository. " +
                                    "Available: %s. Required \"repo\" and either of: \"read:packages\", \"write:packages\"".formatted(scopes);
                            if (context != null) {
                                context.disableDefaultConstraintViolation();
                                context.buildConstraintViolationWithTemplate("Connection verification failed with " + message + "\n" +
                                        "\tVerify configuration url and credentials.").addConstraintViolation();
                                return Mono.just(false);
                            }
                            // This error also flows into onErrorResume below, where it is logged
                            // and emitted again because there is no context.
                            return Mono.error(new IllegalStateException(message));
                        }
                        return Mono.just(true);
                    })
                    .onErrorResume(t -> {
                        String message = t.getMessage();
                        if (t instanceof WebClientResponseException responseException) {
                            // A missing rate-limit header defaults to 1, so only an explicit 0
                            // selects the credentials message.
                            int remaining = responseException.getHeaders()
                                    .getOrEmpty("x-ratelimit-remaining").stream()
                                    .findFirst()
                                    .map(Integer::parseInt)
                                    .orElse(1);
                            if (remaining == 0) {
                                message = "We got 'No rate limit remaining' from GitHub " +
                                        "which usually means the credentials are incorrect.";
                            } else {
                                // Other HTTP failures report the response's status text.
                                message = responseException.getStatusText();
                            }
                        }
                        log.error("Unable to retrieve o-auth scopes for GitHub Packages Maven repository. Message: {}", message, t);
                        if (context != null) {
                            context.disableDefaultConstraintViolation();
                            context.buildConstraintViolationWithTemplate("Connection verification errored with " + message + "\n" +
                                            "\tVerify configuration url and credentials.")
                                    .addConstraintViolation();
                            return Mono.just(false);
                        }
                        return Mono.error(t);
                    });
            // The result is true only when both the inherited check and the scope check emit true.
            return rootResult.zipWith(hasScope, (a, b) -> a && b);
        }
        return rootResult;
    }
}
