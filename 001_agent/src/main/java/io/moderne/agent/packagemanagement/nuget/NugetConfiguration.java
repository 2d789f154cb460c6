/*
 * Holds connection settings for a NuGet package source, checked by bean-validation annotations and
 * serialized by Jackson with integer object ids under "@ref". Its getters supply defaults for the
 * local repository path and the read timeout, and getUri converts the URL.
 */
package io.moderne.agent.packagemanagement.nuget;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.httptools.BasicAuthHttpToolConfiguration;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.constraints.NotNull;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class NugetConfiguration implements BasicAuthHttpToolConfiguration {
    @NotNull(message = "Nuget URL must be provided")
    @ValidURL
    URL url;
    /**
     * Transient keeps credentials out of Java serialization, and ToString.Exclude keeps them out
     * of toString output.
     */
    @ToString.Exclude
    transient @Nullable String username;
    @ToString.Exclude
    transient @Nullable String password;
    @Nullable
    ProxyConfig proxy;
    @Nullable String localRepository;
    boolean valid;
    boolean skipSsl;
    boolean skipValidateConnectivity;
    @Nullable Duration readTimeout;

    /**
     * When localRepository is null, the path is .moderne-nuget under the user.home system
     * property; otherwise the configured string is used as the path.
     */
    public Path getLocalRepository() {
        return localRepository == null
                ? Path.of(System.getProperty("user.home")).resolve(".moderne-nuget")
                : Path.of(localRepository);
    }

    @Override
    public Duration getReadTimeout() {
        // A null readTimeout falls back to 60 seconds.
        return Objects.requireNonNullElse(readTimeout, Duration.ofSeconds(60));
    }

    public URI getUri() {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            // URISyntaxException is wrapped so callers need not handle a checked exception.
            throw new RuntimeException(e);
        }
    }
}
