/*
 * Checks the browse URLs that ScmLinkBuilder.build produces for each SCM type, for a repository on
 * branch main. assertLinks makes two calls per type. With a null path and line it expects a link
 * to the branch; with "src/App.java" and "12" it expects a link to that line.
 */
package io.moderne.agent.scm;

import io.moderne.RepositoryInput;

import org.junit.jupiter.api.Test;

import static io.moderne.agent.scm.RepositoryScmType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ScmLinkBuilderTest {
    static void assertLinks(RepositoryScmType type, String origin, String path, String toBranch, String toLine) {
        RepositoryInput repository = new RepositoryInput(origin, path, "main");
        assertEquals(toBranch, ScmLinkBuilder.build(repository, type, null, null));
        assertEquals(toLine, ScmLinkBuilder.build(repository, type, "src/App.java", "12"));
    }

    @Test
    void linksToBranchOrFileLine() {
        // The leading slash and the .git suffix of the path are dropped.
        assertLinks(GITHUB, "github.com", "/org/app.git",
                "https://github.com/org/app/blob/main",
                "https://github.com/org/app/blob/main/src/App.java#L12");
        // The last path segment becomes the repo and the rest the project. The origin's "/stash"
        // context path is kept, and the branch goes in an at= query.
        assertLinks(BITBUCKET, "bitbucket.example.com/stash", "PROJ/sub/app",
                "https://bitbucket.example.com/stash/projects/PROJ/sub/repos/app/browse?at=refs/heads/main",
                "https://bitbucket.example.com/stash/projects/PROJ/sub/repos/app/browse/src/App.java?at=refs/heads/main#L12");
        // Line anchors here use "#lines-12" instead of "#L12".
        assertLinks(BITBUCKET_CLOUD, "bitbucket.org", "team/app",
                "https://bitbucket.org/team/app/branch/main",
                "https://bitbucket.org/team/app/branch/main/src/App.java#lines-12");
        // The branch link uses /-/tree/ and the file link /-/blob/.
        assertLinks(GITLAB, "gitlab.com", "group/sub/app",
                "https://gitlab.com/group/sub/app/-/tree/main",
                "https://gitlab.com/group/sub/app/-/blob/main/src/App.java#L12");
    }
}
