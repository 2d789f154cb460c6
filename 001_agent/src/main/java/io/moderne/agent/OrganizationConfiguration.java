/*
 * Points the agent at the service that says which organizations its repositories belong to. It is
 * an HTTP tool with a required http or https URL, an optional proxy, two flags and an optional
 * update interval. AgentTest shows the Agent finding it by URL like any other tool.
 */
package io.moderne.agent;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import io.moderne.agent.httpproxy.ProxyConfig;
import io.moderne.agent.validators.url.ValidURL;

import jakarta.validation.constraints.NotNull;

import java.net.URL;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

/**
 * The service that the agent asks for the organizations its repositories belong to.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public class OrganizationConfiguration implements HttpToolConfiguration {
    @NotNull(message = "Organization service URL must be provided")
    @ValidURL
    URL url;

    @Nullable
    ProxyConfig proxy;

    boolean valid;

    boolean skipValidateConnectivity;

    @Nullable
    Integer updateIntervalSeconds;
}
