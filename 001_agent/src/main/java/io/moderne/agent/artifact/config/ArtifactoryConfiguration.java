/*
 * Holds the validated settings for reaching an artifact repository server, turns them into AQL
 * search queries, and checks that the server answers. Query filters from the configuration are
 * joined and combined with a modified-time window by getAqlQuery. checkConnectivity posts such a
 * query to the server's AQL search endpoint with basic or bearer credentials. When a validation
 * context is supplied, any failure is reported as a constraint violation with a false result;
 * otherwise the error is passed on.
 */
package io.moderne.agent.artifact.config;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.httptools.BasicAuthHttpToolConfiguration;
import io.moderne.agent.httptools.BearerAuthHttpToolConfiguration;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class ArtifactoryConfiguration implements BasicAuthHttpToolConfiguration, BearerAuthHttpToolConfiguration {

    @NotNull(message = "Artifactory URL must be provided. " +
        "See https://docs.vendor.example/administrator-documentation/on-premise-agent/configure-an-agent-with-artifactory-access")
    @ValidURL
    URL url;

    /**
     * Credentials are transient, so Java serialization skips them, and they are excluded from the
     * Lombok toString output.
     */
    @ToString.Exclude
    transient @Nullable String username;

    @ToString.Exclude
    transient @Nullable String password;

    @ToString.Exclude
    transient @Nullable String bearerToken;

    @Nullable
    ProxyConfig proxy;

    /**
     * aql query to filter artifacts, example:
     * "path": {
     * "$match": "su/build/*"
     * }
     *
     * @see <a href="https://jfrog.com/help/r/jfrog-artifactory-documentation/artifactory-query-language">Artifactory query reference</a>
     */
    @NotEmpty(message = "Artifactory query must be provided. " +
        "See https://docs.vendor.example/administrator-documentation/on-premise-agent/configure-an-agent-with-artifactory-access")
    List<String> astQueryFilters;

    @Deprecated
    @Nullable
    List<String> recipeRepositories;

    boolean valid;

    boolean skipSsl;

    /**
     * Set to true to skip validating connectivity.
     */
    boolean skipValidateConnectivity;

    @Nullable Duration readTimeout;

    public boolean isAstSource() {
        return astQueryFilters != null;
    }

    @Override
    public Duration getReadTimeout() {
        // An unset timeout falls back to 60 seconds.
        return Objects.requireNonNullElse(readTimeout, Duration.ofSeconds(60));
    }

    public URI getUri() {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            // Wraps the checked exception so callers of this getter need not declare it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Filters are joined with commas into the find object beside an exclusive time window, so
     * ["\"repo\":\"a\"","\"path\":\"b\""] becomes "repo":"a","path":"b". The assert only runs with
     * assertions enabled; without them, null filters fail inside String.join.
     */
    public String getAqlQuery(ZonedDateTime modifiedAfter, ZonedDateTime modifiedBefore) {
        assert astQueryFilters != null;
        return """
            items.find({
                    %s,
                    "$and":
                    [{
                      "modified": {
                        "$gt": "%s"
                      }
                    },
                    {
                      "modified": {
                        "$lt": "%s"
                      }
                    }]
                })
            .include("name","repo","path","modified")
            """.formatted(String.join(",", astQueryFilters),
                modifiedAfter.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                modifiedBefore.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
    }

    @Override
    public Mono<Boolean> checkConnectivity(@Nullable ConstraintValidatorContext context, WebClient.Builder webClientBuilder) {
        return webClientBuilder
            .baseUrl(getUrl().toString())
            .build()
            .post().uri("/api/search/aql")
            .contentType(MediaType.TEXT_PLAIN)
            .headers(headers -> {
                // Basic auth wins only when both username and password are set, and both are
                // trimmed first; otherwise a bearer token is sent if present, and with neither, no
                // auth header is added.
                if (getUsername() != null && getPassword() != null) {
                    headers.setBasicAuth(getUsername().trim(), getPassword().trim());
                } else if (getBearerToken() != null) {
                    headers.setBearerAuth(getBearerToken());
                }
            })
            .bodyValue(getAqlQuery(ZonedDateTime.of(1983, 12, 5, 0, 0, 0, 0, ZoneId.systemDefault()), ZonedDateTime.now())
                + ".offset(0).limit(1)") // a single result is enough to prove the query works
            .retrieve()
            .toBodilessEntity()
            .flatMap(response -> Mono.just(true))
            .onErrorResume(t -> {
                // The default message is replaced by one carrying the cause, so validation shows
                // why the connection failed.
                if (context != null) {
                    context.disableDefaultConstraintViolation();
                    context.buildConstraintViolationWithTemplate(
                            "Artifactory connection verification errored with " + t.getMessage() +
                            "\nVerify configuration url, credentials, and query")
                        .addConstraintViolation();
                    return Mono.just(false);
                }
                return Mono.error(t);
            });
    }

}
