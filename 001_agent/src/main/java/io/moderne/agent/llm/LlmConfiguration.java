/*
 * Configures access to a hosted LLM provider. The provider fixes the base URL, and the API key
 * authenticates a connectivity probe. checkConnectivity picks a provider-specific endpoint and
 * header style, delegates to HttpToolConfiguration.canConnectToUrl, and reports a failed probe
 * through the validator context.
 */
package io.moderne.agent.llm;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.httpproxy.ProxyConfig;

import jakarta.validation.ConstraintValidatorContext;

import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class LlmConfiguration implements HttpToolConfiguration {

    private LlmProvider provider;

    @ToString.Exclude
    private transient String apiKey;

    @Setter
    private boolean valid;

    private @Nullable ProxyConfig proxy;

    @Override
    public URL getUrl() {
        try {
            // Each base URL has no trailing slash, and checkConnectivity extends it by string
            // concatenation; a null provider makes this switch throw NullPointerException.
            return switch (provider) {
                case OPEN_AI -> URI.create("https://api.openai.com/v1").toURL();
                case GEMINI -> URI.create("https://generativelanguage.googleapis.com/v1beta").toURL();
                case ANTHROPIC -> URI.create("https://api.anthropic.com/v1").toURL();
                case MISTRAL -> URI.create("https://api.mistral.ai/v1").toURL();
            };
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Mono<Boolean> checkConnectivity(@Nullable ConstraintValidatorContext context, WebClient.Builder webClientBuilder) {
        Mono<Boolean> reachable = switch (provider) {
            case OPEN_AI, MISTRAL -> {
                try {
                    yield HttpToolConfiguration.canConnectToUrl(URI.create(getUrl() + "/chat/completions").toURL(), "Authorization: Bearer " + apiKey, context, webClientBuilder);
                } catch (MalformedURLException e) {
                    // A malformed URL gives a false result instead of an error.
                    yield Mono.just(false);
                }
            }
            case GEMINI -> {
                try {
                    yield HttpToolConfiguration.canConnectToUrl(URI.create(getUrl() + "/models").toURL(), "x-goog-api-key: " + apiKey, context, webClientBuilder);
                } catch (MalformedURLException e) {
                    yield Mono.just(false);
                }
            }
            case ANTHROPIC -> {
                // Anthropic is probed at the bare base URL with an x-api-key header.
                yield HttpToolConfiguration.canConnectToUrl(getUrl(), "x-api-key: " + apiKey, context, webClientBuilder);
            }
        };

        // doOnNext leaves the emitted value unchanged. On false with a context present, it swaps
        // the default message for one naming the provider and URL; callers without a context just
        // get the boolean.
        return reachable.doOnNext(valid -> {
            if (!valid && context != null) {
                context.disableDefaultConstraintViolation();
                context
                        .buildConstraintViolationWithTemplate("Could not connect to LLM provider " + provider + " at URL " + getUrl())
                        .addConstraintViolation();
            }
        });
    }
}
