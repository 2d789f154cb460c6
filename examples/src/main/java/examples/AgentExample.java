package examples;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.moderne.RepositoryInput;
import io.moderne.agent.Agent;
import io.moderne.agent.HttpToolConfiguration;
import io.moderne.agent.scm.RepositoryScmType;
import io.moderne.agent.scm.ScmLinkBuilder;

import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * The caller of the agent library: {@code <config.yml|json> <branch> <file> <line> <url>...} reads
 * the configuration, prints its constraint violations, checks each tool, then prints for each URL
 * the tool it matches, its SCM type and the link to the branch, file and line.
 */
public class AgentExample {
    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = args[0].endsWith(".json") ? new ObjectMapper() : new ObjectMapper(new YAMLFactory());
        Agent agent = mapper.readValue(new File(args[0]), Agent.class);

        Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
        List<Object> parts = new ArrayList<>(agent.allHttpTools());
        if (agent.getUiConfiguration() != null) {
            parts.add(agent.getUiConfiguration());
        }
        for (Object part : parts) {
            validator.validate(part).forEach(v -> System.out.printf("violation: %s.%s: %s%n",
                    part.getClass().getSimpleName(), v.getPropertyPath(), v.getMessage()));
        }

        for (HttpToolConfiguration tool : agent.allHttpTools()) {
            String name = tool.getClass().getSimpleName() + " " + tool.getUrl();
            if (tool.isSkipValidateConnectivity()) {
                System.out.println("tool: " + name + ": checks skipped");
                continue;
            }
            tool.validate();
            String reachable = tool.checkConnectivity(null, WebClient.builder())
                    .map(String::valueOf)
                    .onErrorResume(e -> Mono.just("no (" + e.getMessage() + ")"))
                    .block();
            System.out.printf("tool: %s: host resolves %s, reachable %s%n", name, tool.isValid(), reachable);
        }

        for (int i = 4; i < args.length; i++) {
            String url = args[i];
            HttpToolConfiguration tool = agent.findTool(url);
            if (tool == null) {
                System.out.println(url + " -> no tool");
                continue;
            }
            String line = url + " -> " + tool.getClass().getSimpleName() + " " + tool.getUrl();
            try {
                RepositoryScmType type = agent.getRepositoryScmType(url);
                // The repository path is what follows the tool's origin in the URL.
                String origin = tool.getApiUrl();
                String bare = url.replaceFirst("^[a-z+]+://", "");
                String path = bare.startsWith(origin) ? bare.substring(origin.length()) : URI.create(url).getPath();
                line += ", " + type + ", " + ScmLinkBuilder.build(new RepositoryInput(origin, path, args[1]), type, args[2], args[3]);
            } catch (IllegalArgumentException e) {
                line += ", no SCM type";
            }
            System.out.println(line);
        }
    }
}
