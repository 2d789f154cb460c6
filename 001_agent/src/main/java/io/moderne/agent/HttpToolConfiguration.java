/*
 * Describes a tool reached over HTTP by its URL, proxy and timeouts, and decides which configured
 * tool owns a given URL. Resource parses a URL string with an ANTLR grammar into scheme, host,
 * port and path. It drops default ports and normalizes slashes, so URLs written differently
 * compare equal. isResource needs an exact origin match against the main or an alternate URL,
 * while the static findOrigin picks, across several tool collections, the tool whose URL is a
 * parent of the given URI with the longest path. canConnectToUrl probes a URL with a HEAD request
 * and reports failures into a bean-validation context when one is supplied.
 */
package io.moderne.agent;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.internal.grammar.UrlBaseVisitor;
import io.moderne.agent.internal.grammar.UrlLexer;
import io.moderne.agent.internal.grammar.UrlParser;

import jakarta.validation.ConstraintValidatorContext;

import java.net.InetAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.jspecify.annotations.Nullable;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

public interface HttpToolConfiguration {
    default void validate() {
        // Only the host name is resolved here and no connection is made; reaching the server is
        // checked separately by checkConnectivity.
        setValid(validateUrl(getUrl()));
    }

    void setValid(boolean valid);

    boolean isValid();

    default boolean isSkipSsl() {
        return false;
    }

    default boolean isSkipValidateConnectivity() {
        return false;
    }

    default Duration getReadTimeout() {
        return Duration.ofSeconds(60);
    }

    URL getUrl();

    ProxyConfig getProxy();

    default String getApiUrl() {
        URL url = getUrl();
        return url.getHost() +
               ((url.getPort() == -1
                || (url.getPort() == 80 && url.getProtocol().equalsIgnoreCase("http"))
                 || (url.getPort() == 443 && url.getProtocol().equalsIgnoreCase("https"))) ? "" : (":" + url.getPort()))
               + (url.getPath().isBlank() ? "" : url.getPath());
    }

    default List<URL> getAlternateUrls() {
        return Collections.emptyList();
    }

    default boolean isResource(String resourceId) {
        // This is exact equality of host, port and path, not a prefix test, so a resourceId under
        // the tool's path matches only when the paths are equal.
        Resource match = Resource.create(resourceId);
        return match.equalsOrigin(Resource.create(getUrl().toString())) ||
               getAlternateUrls().stream().map(URL::toString).map(Resource::create).anyMatch(match::equalsOrigin);
    }

    static boolean validateUrl(URL url) {
        try {
            if (InetAddress.getByName(url.getHost()).getHostName() != null) {
                return true;
            }
            return false;
        } catch (Throwable e) {
            // Any resolution failure lands here and is reported as not valid.
            return false;
        }
    }

    default Mono<Boolean> checkConnectivity(@Nullable ConstraintValidatorContext constraintValidatorContext,
                                            WebClient.Builder webClientBuilder) {
        return canConnectToUrl(getUrl(), null, constraintValidatorContext, webClientBuilder);
    }

    static Mono<Boolean> canConnectToUrl(URL url,
                                         @Nullable String authHeader,
                                         @Nullable ConstraintValidatorContext constraintValidatorContext,
                                         WebClient.Builder webClientBuilder) {
        // A HEAD request proves reachability without downloading a body.
        return webClientBuilder
                .baseUrl(url.toString())
                .build()
                .head()
                .headers(headers -> {
                    // The pattern tells a full header line such as "X-Key: abc" (a name of word
                    // characters and hyphens, a colon, then a space) from a bare value like
                    // "Bearer abc", which goes into Authorization; the value starts two characters
                    // after the colon.
                    if (authHeader != null && authHeader.matches("[\\w-]+: .*")) {
                        // A whole "Name: value" header, as the LLM providers pass theirs.
                        headers.set(authHeader.substring(0, authHeader.indexOf(':')), authHeader.substring(authHeader.indexOf(':') + 2));
                    } else if (authHeader != null) {
                        headers.set(HttpHeaders.AUTHORIZATION, authHeader);
                    }
                })
                .retrieve()
                .toBodilessEntity()
                .flatMap(ignored -> Mono.just(true))
                .onErrorResume(t -> {
                    String message = t.getClass().getSimpleName() + ": " + t.getMessage();
                    // A 401 means the server answered but rejected the credentials, so it counts
                    // as a failure and the message is only the status text; any other HTTP status
                    // response counts as reachable.
                    if (t instanceof WebClientResponseException responseException &&
                        responseException.getStatusCode().equals(HttpStatus.UNAUTHORIZED)) {
                        message = responseException.getStatusText();
                    } else if (t instanceof WebClientResponseException) {
                        // We were able to connect, but for some other reason (ie. content-negotiation, missing body, 404, etc.)
                        return Mono.just(true);
                    }

                    // With a validator context the failure replaces the default violation message
                    // and the Mono completes with false; without one the original error propagates
                    // to the caller.
                    if (constraintValidatorContext != null) {
                        constraintValidatorContext.disableDefaultConstraintViolation();
                        constraintValidatorContext.buildConstraintViolationWithTemplate("Connection verification failed to call " + url + " with " + message + "\n\t" +
                                                                                        "Verify configuration url and credentials." )
                                .addConstraintViolation();
                        return Mono.just(false);
                    }
                    return Mono.error(t);
                });
    }

    // Finds the origin in the config which has the best match with the uri.
    @SafeVarargs
    static @Nullable HttpToolConfiguration findOrigin(String uri, Collection<? extends HttpToolConfiguration>... toolConfigurations) {
        Resource test = Resource.create(uri);
        HttpToolConfiguration bestMatchingTool = null;
        Resource bestMatch = null;
        // All collections share one running best match, so the winner is the longest-path parent
        // across every collection; null collections are skipped.
        for (Collection<? extends HttpToolConfiguration> tools : toolConfigurations) {
            if (tools == null) {
                continue;
            }
            for (HttpToolConfiguration tool : tools) {
                Resource priorBest = bestMatch;
                bestMatch = test.findOrigin(Resource.create(tool.getUrl()), bestMatch);
                for (URL alternateUrl : tool.getAlternateUrls()) {
                    bestMatch = test.findOrigin(Resource.create(alternateUrl), bestMatch);
                }
                if (bestMatch != null && priorBest != bestMatch) {
                    bestMatchingTool = tool;
                }
            }
        }
        return bestMatchingTool;
    }

    @Slf4j
    @AllArgsConstructor
    class Resource {
        public static Resource create(URL url) {
            return create(url.toString());
        }

        public static Resource create(String origin) {
            // Syntax errors are only logged, not thrown, so a bad string still yields a Resource:
            // recognized parts keep their parsed values and the rest keep the defaults set below.
            UrlParser parser = new UrlParser(new CommonTokenStream(new UrlLexer(CharStreams.fromString(origin))));
            parser.removeErrorListeners();
            parser.addErrorListener(new BaseErrorListener() {
                @Override
                public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
                    log.warn("Unparseable origin %s at position %d: %s".formatted(origin, charPositionInLine, msg));
                }
            });
            // The defaults are no scheme, an empty host, no port and an empty path, and visited
            // parts overwrite them only with parsed text, so host and path are never null.
            Resource parsedUrl = new Resource(null, "", null, "");
            new UrlBaseVisitor<Void>() {
                @Override
                public Void visitScheme(UrlParser.SchemeContext ctx) {
                    parsedUrl.scheme = ctx.getText();
                    return null;
                }

                @Override
                public Void visitHost(UrlParser.HostContext ctx) {
                    parsedUrl.host = ctx.getText();
                    return null;
                }

                @Override
                public Void visitPort(UrlParser.PortContext ctx) {
                    parsedUrl.port = Integer.parseInt(ctx.getText());
                    if ("http".equals(parsedUrl.scheme) && parsedUrl.port == 80) {
                        parsedUrl.port = null;
                    } else if ("https".equals(parsedUrl.scheme) && parsedUrl.port == 443) {
                        parsedUrl.port = null;
                    } else if (parsedUrl.scheme == null && (parsedUrl.port == 80 || parsedUrl.port == 443 || parsedUrl.port == 22)) {
                        parsedUrl.port = null;
                    }
                    return null;
                }

                @Override
                public Void visitPath(UrlParser.PathContext ctx) {
                    // Collapses repeated slashes and drops one trailing slash, so "/api//v1/"
                    // becomes "/api/v1"; an scp-style path (":org/repo") starts with "/" as well.
                    parsedUrl.path = ctx.getText()
                            .replaceFirst("^:", "/")
                            .replaceAll("//+", "/")
                            .replaceAll("/$", "");
                    return null;
                }
            }.visitUrl(parser.url());
            return parsedUrl;
        }

        @Nullable
        private String scheme;
        private String host;
        @Nullable
        private Integer port;
        @Getter
        private String path;

        public boolean equalsOrigin(Resource resource) {
            return host.equals(resource.host) &&
                   Objects.equals(port, resource.port) &&
                   path.equals(resource.path) &&
                   (port == null || scheme == null || resource.scheme == null || scheme.equals(resource.scheme));
        }

        /**
         *
         * @param origin The url to be tested to see whether it is a parent of this url
         * @param bestMatch The closest parent found so far, or null
         * @return origin if it is a parent of this url with a longer path than bestMatch, else bestMatch
         */
        public @Nullable Resource findOrigin(Resource origin, @Nullable Resource bestMatch) {
            // The host may equal the origin's host or be a subdomain of it, the port must match,
            // and the path must begin with the origin's path; api.h.com:8080/v1/x matches the
            // origin h.com:8080/v1.
            if (
                    equalsOrSubdomain(host, origin.host) &&
                    Objects.equals(port, origin.port)
                    && path.startsWith(origin.path)) {
                if (bestMatch == null || bestMatch.path.length() < origin.path.length()) {
                    return origin;
                }
            }
            return bestMatch;
        }

        static boolean equalsOrSubdomain(String test, String host) {
            if (test.equals(host)) {
                return true;
            }

            // Labels are compared from the right, and test needs strictly more labels than host.
            // With test a.b.com and host b.com, [a,b,com] against [b,com] gives offset 1, and b
            // and com both match, so the result is true; b.com against a.b.com fails the label
            // count.
            String[] testParts = test.split("\\.");
            String[] hostParts = host.split("\\.");

            if(testParts.length <= hostParts.length) {
                return false;
            }

            for (int i = 0; i < hostParts.length; i++) {
                if(!testParts[testParts.length - hostParts.length + i].equals(hostParts[i])) {
                    return false;
                }
            }
            return true;
        }
    }
}
