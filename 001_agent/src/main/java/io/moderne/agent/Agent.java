/*
 * Agent holds one agent's configuration: its identity, a token, and the settings for every
 * connected tool, each kept as a nullable field or nullable list. Getters turn absent lists into
 * empty ones, allHttpTools flattens them into one list, and findTool hands them to
 * HttpToolConfiguration.findOrigin to resolve a resource id to the tool that serves it.
 * getRepositoryScmType builds on findTool to tell which source-control host owns a repository
 * origin. Each lookup records its outcome in a global Micrometer counter.
 */
package io.moderne.agent;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.moderne.agent.artifact.config.ArtifactoryConfiguration;
import io.moderne.agent.artifact.config.MavenConfiguration;
import io.moderne.agent.cli.CliConfiguration;
import io.moderne.agent.httptools.GenericHttpToolConfiguration;
import io.moderne.agent.llm.LlmConfiguration;
import io.moderne.agent.packagemanagement.nuget.NugetConfiguration;
import io.moderne.agent.packagemanagement.pip.PypiConfiguration;
import io.moderne.agent.packagemanagement.pip.VisualizationConfiguration;
import io.moderne.agent.recipe.RecipeConfiguration;
import io.moderne.agent.recipevalidate.JenkinsConfiguration;
import io.moderne.agent.scm.RepositoryScmType;
import io.moderne.agent.scm.config.AzureDevOpsConfiguration;
import io.moderne.agent.scm.config.BitbucketCloudConfiguration;
import io.moderne.agent.scm.config.BitbucketConfiguration;
import io.moderne.agent.scm.config.GitLabConfiguration;
import io.moderne.agent.scm.config.GithubConfiguration;
import io.moderne.agent.ui.UiConfiguration;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.With;

import org.jspecify.annotations.Nullable;

/**
 * Lombok generates a builder, withers, getters and setters for every field, and equals, hashCode
 * and toString over all fields. Explicit getters declared below take the place of the generated
 * ones.
 */
@Builder
@With
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class Agent {
    UUID id;

    @Nullable
    String bearerToken;

    String version;

    @Nullable
    String nickname;

    @Nullable
    String tenantDomain;

    @Nullable
    Integer artifactIndexIntervalSeconds;

    /**
     * The field-level Getter here and on uiConfiguration repeats the class-level one, so each
     * still yields a plain getter.
     */
    @Getter
    private @Nullable
    CliConfiguration cliConfiguration;

    /**
     * Callers should read this through getOrganizationConfiguration, which ignores this field
     * whenever organizationSourceConfiguration is set.
     */
    @With
    private @Nullable OrganizationConfiguration organizationConfiguration;

    /**
     * When present, its service replaces organizationConfiguration in
     * getOrganizationConfiguration, allHttpTools and findTool.
     */
    @With
    @Nullable
    OrganizationSourceConfiguration organizationSourceConfiguration;

    @Nullable LlmConfiguration llm;

    @Nullable
    List<CommitOption> defaultCommitOptions;

    @Nullable List<ArtifactoryConfiguration> artifactoryConfigurations;

    @Nullable
    List<MavenConfiguration> mavenConfigurations;

    @Nullable
    List<NugetConfiguration> nugetConfigurations;

    @Nullable
    List<GithubConfiguration> githubConfigurations;

    @Nullable
    List<BitbucketConfiguration> bitbucketConfigurations;

    @Nullable
    List<GitLabConfiguration> gitLabConfigurations;

    @Nullable
    List<PypiConfiguration> pypiConfigurations;

    @Nullable
    List<GenericHttpToolConfiguration> genericHttpToolConfigurations;

    @Nullable
    BitbucketCloudConfiguration bitbucketCloudConfiguration;

    @Nullable
    List<AzureDevOpsConfiguration> azureDevOpsConfigurations;

    @Nullable
    List<JenkinsConfiguration> jenkinsConfigurations;

    /**
     * Left unset, this stays false whether the agent is built with the builder or the no-args
     * constructor.
     */
    boolean directLocalConnection = false;

    @Nullable
    String repositoryGroupFilePath;

    @Nullable
    RecipeConfiguration recipeConfiguration;

    @With
    @Nullable
    VisualizationConfiguration visualizationConfiguration;

    @With
    @Nullable
    AdminConfiguration adminConfiguration;

    @Getter
    @With
    private @Nullable UiConfiguration uiConfiguration;

    /**
     * A set source configuration always wins, even if its service is null, in which case this
     * returns null although organizationConfiguration may hold a value.
     */
    public @Nullable OrganizationConfiguration getOrganizationConfiguration() {
        if (organizationSourceConfiguration == null) {
            return organizationConfiguration;
        }
        return organizationSourceConfiguration.getService();
    }

    /**
     * This getter and the nine like it return the stored list itself when one is set, so edits to
     * it change the agent. When the field is null they return an immutable empty list, and adding
     * to that throws UnsupportedOperationException.
     */
    public List<ArtifactoryConfiguration> getArtifactoryConfigurations() {
        return artifactoryConfigurations == null ? Collections.emptyList() : artifactoryConfigurations;
    }

    public List<MavenConfiguration> getMavenConfigurations() {
        return mavenConfigurations == null ? Collections.emptyList() : mavenConfigurations;
    }

    public List<NugetConfiguration> getNugetConfigurations() {
        return nugetConfigurations == null ? Collections.emptyList() : nugetConfigurations;
    }

    public List<GithubConfiguration> getGithubConfigurations() {
        return githubConfigurations == null ? Collections.emptyList() : githubConfigurations;
    }

    public List<BitbucketConfiguration> getBitbucketConfigurations() {
        return bitbucketConfigurations == null ? Collections.emptyList() : bitbucketConfigurations;
    }

    public List<GitLabConfiguration> getGitLabConfigurations() {
        return gitLabConfigurations == null ? Collections.emptyList() : gitLabConfigurations;
    }

    public List<PypiConfiguration> getPypiConfigurations() {
        return pypiConfigurations == null ? Collections.emptyList() : pypiConfigurations;
    }

    public List<GenericHttpToolConfiguration> getGenericHttpToolConfigurations() {
        return genericHttpToolConfigurations == null ? Collections.emptyList() : genericHttpToolConfigurations;
    }

    public List<AzureDevOpsConfiguration> getAzureDevOpsConfigurations() {
        return azureDevOpsConfigurations == null ? Collections.emptyList() : azureDevOpsConfigurations;
    }

    public List<JenkinsConfiguration> getJenkinsConfigurations() {
        return jenkinsConfigurations == null ? Collections.emptyList() : jenkinsConfigurations;
    }

    /**
     * Get all <b>HTTP</b> tools from the agent configuration.
     * This does not include non-http tools like OrganizationSourceConfiguration.
     *
     * @return Flattened list of HTTP tools.
     */
    public List<HttpToolConfiguration> allHttpTools() {
        // A fresh list on each call, so callers may change it without touching the agent.
        // Single-valued tools are added only when non-null, so the result never holds a null
        // entry.
        List<HttpToolConfiguration> tools = new ArrayList<>();
        tools.addAll(getArtifactoryConfigurations());
        tools.addAll(getMavenConfigurations());
        tools.addAll(getNugetConfigurations());
        tools.addAll(getGithubConfigurations());
        tools.addAll(getGitLabConfigurations());
        tools.addAll(getJenkinsConfigurations());
        tools.addAll(getPypiConfigurations());
        tools.addAll(getGenericHttpToolConfigurations());
        tools.addAll(getBitbucketConfigurations());
        // Bitbucket Cloud, the organization service and the LLM are single settings rather than
        // lists, hence these null checks.
        if (getBitbucketCloudConfiguration() != null) {
            tools.add(getBitbucketCloudConfiguration());
        }
        if (getOrganizationConfiguration() != null) {
            tools.add(getOrganizationConfiguration());
        }
        tools.addAll(getAzureDevOpsConfigurations());
        if (getLlm() != null) {
            tools.add(getLlm());
        }
        return tools;
    }

    /**
     * Finds all tools from the agent configuration matching the given type.
     *
     * @param type The class type to match. (The class itself or a super class).
     * @return the list of tools of the given type.
     */
    public List<HttpToolConfiguration> findToolsOfType(Class<? extends HttpToolConfiguration> type) {
        // The test runs on each tool's runtime class, so a supertype matches all its subclasses.
        // Passing HttpToolConfiguration itself returns every tool. The result is unmodifiable.
        return allHttpTools().stream()
                .filter(tool -> type.isAssignableFrom(tool.getClass()))
                .toList();
    }

    /**
     * The first instanceof branch that matches picks the type. A match that is not a
     * source-control host, such as a Maven repository, falls through to the exception.
     */
    public RepositoryScmType getRepositoryScmType(String origin) {
        HttpToolConfiguration tool = findTool(origin);
        if (tool instanceof GithubConfiguration) {
            return RepositoryScmType.GITHUB;
        } else if (tool instanceof BitbucketConfiguration) {
            return RepositoryScmType.BITBUCKET;
        } else if (tool instanceof BitbucketCloudConfiguration) {
            return RepositoryScmType.BITBUCKET_CLOUD;
        } else if (tool instanceof GitLabConfiguration) {
            return RepositoryScmType.GITLAB;
        } else if (tool instanceof AzureDevOpsConfiguration) {
            return RepositoryScmType.AZURE_DEVOPS;
        } else {
            // Also reached when findTool returns null, because instanceof is false for null.
            throw new IllegalArgumentException("Unknown repository SCM type for " + origin);
        }
    }

    /**
     * Each call runs a full findTool lookup, so it also increments the lookup counter.
     */
    public boolean hasTool(String origin) {
        return findTool(origin) != null;
    }

    public @Nullable
    HttpToolConfiguration findTool(URI resourceId) {
        return findTool(resourceId.toString());
    }

    /**
     * Each call increments the moderne.agent.find.tool counter once, tagged outcome=success or
     * outcome=failed. Registering the same name and tags again on the global registry reuses the
     * existing counter.
     */
    public @Nullable
    HttpToolConfiguration findTool(String resourceId) {
        Counter.Builder counter = Counter.builder("moderne.agent.find.tool");
        // Single-valued settings are wrapped as one-element or empty lists so findOrigin gets a
        // uniform set of lists. The lists are passed in a different order than allHttpTools builds
        // them.
        HttpToolConfiguration bestMatch = HttpToolConfiguration.findOrigin(
                resourceId,
                getGithubConfigurations(),
                getBitbucketConfigurations(),
                bitbucketCloudConfiguration == null ? Collections.emptyList() : List.of(bitbucketCloudConfiguration),
                getGitLabConfigurations(),
                getArtifactoryConfigurations(),
                getMavenConfigurations(),
                getNugetConfigurations(),
                getPypiConfigurations(),
                getGenericHttpToolConfigurations(),
                getOrganizationConfiguration() == null ? Collections.emptyList() : List.of(getOrganizationConfiguration()),
                getAzureDevOpsConfigurations(),
                getJenkinsConfigurations(),
                llm == null ? Collections.emptyList() : List.of(llm)
        );
        // A null best match counts as failed, and the null is returned to the caller rather than
        // raised.
        counter.tag("outcome", bestMatch == null ? "failed" : "success").register(Metrics.globalRegistry).increment();
        return bestMatch;
    }
}
