/*
 * Adds HTTP basic auth to a tool configuration. Implementors expose a username and password, and
 * the defaults decide whether both are usable and build the Authorization value from them.
 * checkConnectivity passes that value to the shared HEAD check in HttpToolConfiguration.
 */
package io.moderne.agent.httptools;

import io.moderne.agent.HttpToolConfiguration;

import jakarta.validation.ConstraintValidatorContext;

import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

public interface BasicAuthHttpToolConfiguration extends HttpToolConfiguration {
    @Nullable
    String getUsername();

    @Nullable
    String getPassword();

    /**
     * Both parts must be non-blank: a username alone is no credential.
     */
    default boolean hasBasicAuthCredentials() {
        return getUsername() != null && !getUsername().isBlank() &&
               getPassword() != null && !getPassword().isBlank();
    }

    /**
     * String.valueOf renders a null part as "null", so this value only makes sense once
     * hasBasicAuthCredentials holds, which checkConnectivity tests first.
     */
    default String createEncodedBasicAuthHeader() {
        return "Basic " + HttpHeaders.encodeBasicAuth(String.valueOf(getUsername()), String.valueOf(getPassword()),
                StandardCharsets.UTF_8);
    }

    /**
     * The plain HEAD check, with the basic credentials when there are any.
     */
    @Override
    default Mono<Boolean> checkConnectivity(@Nullable ConstraintValidatorContext context, WebClient.Builder webClientBuilder) {
        // Without usable credentials the header argument is null rather than an encoded
        // "null:null".
        return HttpToolConfiguration.canConnectToUrl(getUrl(), hasBasicAuthCredentials() ? createEncodedBasicAuthHeader() : null,
                context, webClientBuilder);
    }
}
