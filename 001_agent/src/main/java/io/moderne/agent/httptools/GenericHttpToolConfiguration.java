/*
 * Models a generic HTTP tool endpoint that Bean Validation checks and that can test whether it is
 * reachable. It holds a required, validated URL, optional basic or bearer credentials, and proxy
 * and timeout settings. checkConnectivity turns whichever credentials are present into one header
 * and hands it to HttpToolConfiguration.canConnectToUrl.
 */
package io.moderne.agent.httptools;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Duration;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class GenericHttpToolConfiguration implements BearerAuthHttpToolConfiguration, BasicAuthHttpToolConfiguration {
    @NotNull(message = "URL must be provided")
    @ValidURL
    URL url;

    /**
     * Credentials are left out of the Lombok-generated toString, so printing or logging the
     * configuration does not show them.
     */
    @ToString.Exclude
    transient @Nullable String username;

    @ToString.Exclude
    transient @Nullable String password;

    @ToString.Exclude
    transient @Nullable String bearerToken;

    @Nullable ProxyConfig proxy;

    @Setter
    boolean valid;

    boolean skipSsl;

    boolean skipValidateConnectivity;

    @Nullable Duration readTimeout;

    public URI getUri() {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            // URLs that cannot become a URI, such as one containing a space, fail here with an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @AssertTrue(message = "Only 1 authentication scheme is allowed. Configure either basic or bearer authentication.")
    public boolean hasAtMostOneAuthConfiguration() {
        // Basic auth counts only when both username and password are non-blank, so a username with
        // a blank password plus a bearer token still passes; the check fails only when both
        // schemes are complete.
        boolean hasNoBasicAuth = StringUtils.isBlank(username) || StringUtils.isBlank(password);
        boolean hasNoBearerAuth = StringUtils.isBlank(bearerToken);
        return hasNoBasicAuth || hasNoBearerAuth;
    }

    @Override
    public Duration getReadTimeout() {
        // A missing read timeout falls back to 60 seconds.
        return Objects.requireNonNullElse(readTimeout, Duration.ofSeconds(60));
    }

    @Override
    public Mono<Boolean> checkConnectivity(@Nullable ConstraintValidatorContext context, WebClient.Builder webClientBuilder) {
        String authHeader = null;

        // Bearer is tried first, so it decides the header; with no credentials, null is passed on
        // as the header.
        if (hasBearerAuthToken()) {
            authHeader = createBearerAuthHeader();
        } else if (hasBasicAuthCredentials()) {
            authHeader = createEncodedBasicAuthHeader();
        }

        return HttpToolConfiguration.canConnectToUrl(getUrl(), authHeader, context, webClientBuilder);
    }
}
