/*
 * Runs each kind of connectivity check against a local JDK HttpServer. The server logs method,
 * path, auth headers and body, and answers with a status the test can swap at any time. Requests
 * meant for public hosts go through rerouted(), which rewrites them onto the local server. A
 * dynamic-proxy ConstraintValidatorContext captures the violation messages that a failing check
 * adds. The tests cover header choice, request shape, failure reporting with and without a
 * context, and the GitHub Packages scope and rate-limit checks.
 */
package io.moderne.agent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moderne.agent.artifact.config.ArtifactoryConfiguration;
import io.moderne.agent.artifact.config.MavenConfiguration;
import io.moderne.agent.llm.LlmConfiguration;
import io.moderne.agent.llm.LlmProvider;

import jakarta.validation.ConstraintValidatorContext;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import static io.moderne.agent.AgentTest.url;
import static io.moderne.agent.ValidationTest.generic;
import static org.junit.jupiter.api.Assertions.*;

class ConnectivityTest {
    HttpServer server;
    /**
     * The server's handler thread writes this list while the test thread reads it, so it must be a
     * concurrent list.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    final List<String> violations = new ArrayList<>();
    /**
     * Volatile because tests replace it while the server thread applies it to each exchange; it
     * answers 200 until a test changes it.
     */
    volatile Function<HttpExchange, Integer> status = exchange -> 200;

    @BeforeEach
    void start() throws Exception {
        // Port 0 takes a free ephemeral port, which local() reads back; backlog 0 leaves the queue
        // size to the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Only these three headers are logged, in this order, each as " name=value"; the LLM
            // test needs the two key headers.
            String headers = Stream.of("Authorization", "x-api-key", "x-goog-api-key")
                    .filter(exchange.getRequestHeaders()::containsKey)
                    .map(h -> " " + h + "=" + exchange.getRequestHeaders().getFirst(h))
                    .collect(Collectors.joining());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each entry is "METHOD uri headers", followed by a newline and the body when one was
            // sent; the assertions compare against this form.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + headers + (body.isEmpty() ? "" : "\n" + body));
            // Length -1 sends no response body, which is all that HEAD and these checks need.
            exchange.sendResponseHeaders(status.apply(exchange), -1);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        // Stops without waiting, and each test gets a new server from start().
        server.stop(0);
    }

    String local() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * Sends every request to the local server, the original host becoming the first path segment.
     */
    WebClient.Builder rerouted() {
        return WebClient.builder().filter((request, next) -> next.exchange(ClientRequest.from(request)
                .url(URI.create(local() + "/" + request.url().getHost() + request.url().getRawPath())).build()));
    }

    /**
     * Records the violation templates that a check builds.
     */
    ConstraintValidatorContext context() {
        // One proxy implements both the context and its violation builder, so a chain such as
        // buildConstraintViolationWithTemplate(...).addConstraintViolation() stays on the proxy.
        return (ConstraintValidatorContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ConstraintValidatorContext.class, ConstraintValidatorContext.ConstraintViolationBuilder.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("buildConstraintViolationWithTemplate")) {
                        violations.add((String) args[0]);
                    }
                    // A method whose return type the proxy satisfies gets the proxy back to
                    // continue the chain; all other methods get null.
                    return method.getReturnType().isInstance(proxy) ? proxy : null;
                });
    }

    @Test
    void genericToolSendsBearerBeforeBasicAndReportsUnauthorized() throws Exception {
        HttpToolConfiguration tool = generic(url(local() + "/api"), "user", "pass", "token");
        // With a token set, the check sends Bearer even though basic credentials are present;
        // without a token it falls back to Basic, as the two logged requests show.
        assertTrue(tool.checkConnectivity(null, WebClient.builder()).block());
        tool = generic(url(local() + "/api"), "user", "pass", null);
        assertTrue(tool.checkConnectivity(null, WebClient.builder()).block());
        assertEquals(List.of("HEAD /api Authorization=Bearer token", "HEAD /api Authorization=Basic dXNlcjpwYXNz"), requests);

        // A 404 still counts as connected; only the 401 below fails the check.
        status = exchange -> 404;
        assertTrue(tool.checkConnectivity(context(), WebClient.builder()).block());
        status = exchange -> 401;
        // With a context, the 401 becomes one violation and false; with a null context, the
        // Unauthorized exception reaches block() instead.
        assertFalse(tool.checkConnectivity(context(), WebClient.builder()).block());
        assertEquals(List.of("Connection verification failed to call " + local() + "/api with Unauthorized\n\t" +
                             "Verify configuration url and credentials."), violations);
        // Copied to an effectively final local so that the lambda can capture it.
        HttpToolConfiguration unauthorized = tool;
        assertThrows(WebClientResponseException.Unauthorized.class, () -> unauthorized.checkConnectivity(null, WebClient.builder()).block());
    }

    @Test
    void artifactoryPostsTheQueryForOneRow() throws Exception {
        ArtifactoryConfiguration artifactory = new ArtifactoryConfiguration();
        artifactory.setUrl(url(local() + "/artifactory"));
        artifactory.setAstQueryFilters(List.of("\"name\": {\"$match\": \"*.jar\"}"));
        // The padded username and password give the same header as plain "user" and "pass" in the
        // generic test, so they are trimmed before encoding. Here basic wins over the bearer
        // token, unlike with the generic tool.
        artifactory.setUsername(" user ");
        artifactory.setPassword("pass ");
        artifactory.setBearerToken("token");
        assertTrue(artifactory.checkConnectivity(null, WebClient.builder()).block());
        // With the password gone, basic no longer applies, and the second request carries the
        // bearer token.
        artifactory.setPassword(null);
        assertTrue(artifactory.checkConnectivity(null, WebClient.builder()).block());

        assertEquals(2, requests.size());
        assertTrue(requests.get(0).startsWith("POST /artifactory/api/search/aql Authorization=Basic dXNlcjpwYXNz\nitems.find({"));
        assertTrue(requests.get(0).contains("\"name\": {\"$match\": \"*.jar\"},"));
        // The query ends by selecting four fields and asking for one row from offset 0.
        assertTrue(requests.get(0).endsWith(".include(\"name\",\"repo\",\"path\",\"modified\")\n.offset(0).limit(1)"));
        assertTrue(requests.get(1).startsWith("POST /artifactory/api/search/aql Authorization=Bearer token\n"));

        status = exchange -> 400;
        // A 400 from the search endpoint fails the check, and the violation names the status.
        assertFalse(artifactory.checkConnectivity(context(), WebClient.builder()).block());
        assertTrue(violations.get(0).startsWith("Artifactory connection verification errored with 400 Bad Request"));
    }

    @Test
    void aqlQueryBoundsModifiedDates() throws Exception {
        ArtifactoryConfiguration artifactory = new ArtifactoryConfiguration();
        artifactory.setAstQueryFilters(List.of("\"repo\": \"libs\"", "\"path\": {\"$match\": \"su/build/*\"}"));
        // The bounds are written as given, keeping the +01:00 offset rather than converting to
        // UTC; $gt holds the lower bound and $lt the upper.
        String query = artifactory.getAqlQuery(ZonedDateTime.parse("2024-01-01T00:00:00Z"), ZonedDateTime.parse("2024-02-01T10:00:00+01:00"));
        // Each filter is followed by a comma, with no space between filters, after the
        // items.find({ line and a fixed indent.
        assertTrue(query.startsWith("items.find({\n        \"repo\": \"libs\",\"path\": {\"$match\": \"su/build/*\"},\n"), query);
        assertTrue(query.contains("\"$gt\": \"2024-01-01T00:00:00Z\""), query);
        assertTrue(query.contains("\"$lt\": \"2024-02-01T10:00:00+01:00\""), query);
    }

    MavenConfiguration maven(String url) throws Exception {
        MavenConfiguration maven = new MavenConfiguration();
        maven.setUrl(url(url));
        maven.setUsername("user");
        maven.setPassword("pass");
        return maven;
    }

    @Test
    void mavenChecksTheRepositoryAndGithubPackagesScopes() throws Exception {
        // A plain Maven URL gets one HEAD request with basic credentials.
        assertTrue(maven(local() + "/maven").checkConnectivity(null, WebClient.builder()).block());
        assertEquals(List.of("HEAD /maven Authorization=Basic dXNlcjpwYXNz"), requests);
        requests.clear();

        // An http GitHub Packages URL fails before any request is sent, as the empty log confirms.
        assertFalse(maven("http://maven.pkg.github.com/org/repo").checkConnectivity(context(), rerouted()).block());
        assertTrue(violations.remove(0).contains("GitHub Packages Maven repository requires HTTPS protocol."));
        assertEquals(List.of(), requests);

        MavenConfiguration packages = maven("https://maven.pkg.github.com/org/repo");
        // An array so that the status lambda reads the scope list that the test changes below.
        String[] scopes = {"repo, read:packages"};
        status = exchange -> {
            exchange.getResponseHeaders().add("x-oauth-scopes", scopes[0]);
            return 200;
        };
        // Two requests go out: one to the repository itself, then one to api.github.com, whose
        // x-oauth-scopes header is read; "repo, read:packages" passes.
        assertTrue(packages.checkConnectivity(null, rerouted()).block());
        assertEquals(List.of("HEAD /maven.pkg.github.com/org/repo Authorization=Basic dXNlcjpwYXNz",
                "HEAD /api.github.com Authorization=Basic dXNlcjpwYXNz"), requests);

        // With only "repo", the scope check fails; without a context it throws
        // IllegalStateException instead of returning false.
        scopes[0] = "repo";
        assertFalse(packages.checkConnectivity(context(), rerouted()).block());
        assertTrue(violations.remove(0).contains("Available: [repo]. Required \"repo\" and either of"));
        assertThrows(IllegalStateException.class, () -> packages.checkConnectivity(null, rerouted()).block());

        // The repository answers 200, but every api.* call returns 403 with no rate limit
        // remaining, and the check reports that as its own reason.
        status = exchange -> {
            if (!exchange.getRequestURI().getPath().startsWith("/api.")) {
                return 200;
            }
            exchange.getResponseHeaders().add("x-ratelimit-remaining", "0");
            return 403;
        };
        assertFalse(packages.checkConnectivity(context(), rerouted()).block());
        assertTrue(violations.remove(0).contains("'No rate limit remaining'"));
    }

    @Test
    void llmProvidersAreProbedAtTheirPathWithTheirHeader() throws Exception {
        // Requests are logged in enum order, each provider at its own host and path with its own
        // key header.
        for (LlmProvider provider : LlmProvider.values()) {
            assertTrue(new LlmConfiguration(provider, "key", false, null).checkConnectivity(null, rerouted()).block());
        }
        assertEquals(List.of(
                "HEAD /api.openai.com/v1/chat/completions Authorization=Bearer key",
                "HEAD /generativelanguage.googleapis.com/v1beta/models x-goog-api-key=key",
                "HEAD /api.anthropic.com/v1 x-api-key=key",
                "HEAD /api.mistral.ai/v1/chat/completions Authorization=Bearer key"), requests);

        status = exchange -> 401;
        // The second recorded violation names the provider and its real URL, not the rerouted
        // local one.
        assertFalse(new LlmConfiguration(LlmProvider.ANTHROPIC, "bad", false, null).checkConnectivity(context(), rerouted()).block());
        assertEquals("Could not connect to LLM provider ANTHROPIC at URL https://api.anthropic.com/v1", violations.get(1));
    }
}
