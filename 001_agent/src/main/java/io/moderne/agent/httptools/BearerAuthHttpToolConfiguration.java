/*
 * Lets a tool configuration carry a bearer token, which hasBearerAuthToken checks before it is
 * used.
 */
package io.moderne.agent.httptools;

import io.moderne.agent.HttpToolConfiguration;

import org.jspecify.annotations.Nullable;

public interface BearerAuthHttpToolConfiguration extends HttpToolConfiguration {
    @Nullable
    String getBearerToken();

    default boolean hasBearerAuthToken() {
        return getBearerToken() != null && !getBearerToken().isBlank();
    }

    /**
     * A null token yields "Bearer null", so call hasBearerAuthToken first.
     */
    default String createBearerAuthHeader() {
        return "Bearer " + getBearerToken();
    }
}
