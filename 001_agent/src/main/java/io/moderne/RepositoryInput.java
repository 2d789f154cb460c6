package io.moderne;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A repository as the agent reaches it: the origin of its code host without scheme
 * ("github.com", "bitbucket.example.com/stash"), its path there and a branch.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RepositoryInput {
    String origin;
    String path;
    String branch;

    /**
     * The path without surrounding slashes or a ".git" suffix, so that a clone URL's path gives
     * the same SCM path as a browser URL's: "/org/repo.git" gives "org/repo".
     */
    public String determineScmPath() {
        return path.replaceAll("^/+|/+$", "").replaceAll("\\.git$", "");
    }
}
