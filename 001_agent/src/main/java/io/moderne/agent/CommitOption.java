package io.moderne.agent;

/**
 * How a change is committed back to its repository.
 */
public enum CommitOption {
    DIRECT,
    BRANCH,
    FORK,
    PULL_REQUEST
}
