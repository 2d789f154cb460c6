package examples;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.micrometer.core.instrument.Tags;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.moderne.RepositoryInput;
import io.moderne.agent.Agent;
import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.HttpToolConfiguration.Resource;
import io.moderne.agent.scm.RepositoryScmType;
import io.moderne.agent.scm.ScmLinkBuilder;
import io.moderne.cli.metrics.CoreMetrics;
import io.netty.resolver.DefaultAddressResolverGroup;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;

/**
 * The caller of the agent library: {@code <config.yml|json> <branch> <file> <line> <url>...} reads
 * the configuration, prints its constraint violations and stops with status 1 if there are any,
 * checks each tool, then prints for each URL the tool it matches, its SCM type and the link to the
 * branch, file and line, and last the find-tool counter's lines of the metrics registry.
 */
public class AgentExample {
    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = args[0].endsWith(".json") ? new ObjectMapper() : new ObjectMapper(new YAMLFactory());
        Agent agent = mapper.readValue(new File(args[0]), Agent.class);

        Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
        boolean invalid = false;
        List<Object> parts = new ArrayList<>(agent.allHttpTools());
        if (agent.getUiConfiguration() != null) {
            parts.add(agent.getUiConfiguration());
        }
        for (Object part : parts) {
            Set<ConstraintViolation<Object>> violations = validator.validate(part);
            violations.forEach(v -> System.out.printf("violation: %s.%s: %s%n",
                    part.getClass().getSimpleName(), v.getPropertyPath(), v.getMessage()));
            invalid |= !violations.isEmpty();
        }
        if (invalid) {
            // As a service refuses an invalid configuration: its tools are neither checked nor looked up.
            System.exit(1);
        }

        // Netty's own resolver ignores -Djdk.net.hosts.file; the JDK's follows it.
        ReactorClientHttpConnector connector = new ReactorClientHttpConnector(HttpClient.create().resolver(DefaultAddressResolverGroup.INSTANCE));

        for (HttpToolConfiguration tool : agent.allHttpTools()) {
            String name = tool.getClass().getSimpleName() + " " + tool.getUrl();
            if (tool.isSkipValidateConnectivity()) {
                System.out.println("tool: " + name + ": checks skipped");
                continue;
            }
            tool.validate();
            String reachable = tool.checkConnectivity(null, WebClient.builder().clientConnector(connector))
                    .map(String::valueOf)
                    .onErrorResume(e -> Mono.just("no (" + e.getMessage() + ")"))
                    .block();
            System.out.printf("tool: %s: host resolves %s, reachable %s%n", name, tool.isValid(), reachable);
        }

        // Each lookup counts in the global registry, which this one joins.
        PrometheusMeterRegistry registry = CoreMetrics.registry(Tags.of("app", "agent-example"), true);
        for (int i = 4; i < args.length; i++) {
            String url = args[i];
            HttpToolConfiguration tool = agent.findTool(url);
            if (tool == null) {
                System.out.println(url + " -> no tool");
                continue;
            }
            String line = url + " -> " + tool.getClass().getSimpleName() + " " + tool.getUrl();
            RepositoryScmType type;
            try {
                type = agent.getRepositoryScmType(url);
            } catch (IllegalArgumentException e) {
                System.out.println(line + ", no SCM type");
                continue;
            }
            // The repository path is what follows the tool's path, read as the lookup reads both
            // (no user, port or doubled slash).
            String path = Resource.create(url).getPath().substring(Resource.create(tool.getUrl()).getPath().length());
            String origin = tool.getApiUrl().replaceFirst("/$", "");
            System.out.println(line + ", " + type + ", " + ScmLinkBuilder.build(new RepositoryInput(origin, path, args[1]), type, args[2], args[3]));
        }
        registry.scrape().lines().filter(l -> l.contains("moderne_agent_find_tool")).forEach(System.out::println);
    }
}
