/*
 * Builds an https link to a repository, file or line in a hosted source control web UI. build
 * starts from a base of origin plus SCM path, which Bitbucket Server turns into a
 * projects/…/repos/… form. It then appends host-specific segments via createPath, which skips null
 * or empty parts, and adds a host-specific line anchor. An unrecognized SCM type yields just the
 * base link.
 */
package io.moderne.agent.scm;

import io.moderne.RepositoryInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

import org.jspecify.annotations.Nullable;

@Data
public final class ScmLinkBuilder {
    public static String build(RepositoryInput repository, RepositoryScmType scmType, @Nullable String sourceFilePath, @Nullable String lineNumber) {
        String url = createBaseScmLink(repository, scmType);

        if (scmType.equals(RepositoryScmType.GITHUB)) {
            url = createPath(url, "blob", repository.getBranch(), sourceFilePath);
            if (sourceFilePath != null && lineNumber != null) {
                url += "#L" + lineNumber;
            }
        } else if (scmType.equals(RepositoryScmType.BITBUCKET)) {
            url = createPath(url, "browse", sourceFilePath);

            // The branch goes in the at query parameter as a full ref, so the line anchor is
            // appended after the query string.
            String atParam = "refs/heads/" + repository.getBranch();
            url += "?at=" + atParam;

            if (sourceFilePath != null && lineNumber != null) {
                url += "#L" + lineNumber;
            }
        } else if (scmType.equals(RepositoryScmType.BITBUCKET_CLOUD)) {
            url = createPath(url, "branch", repository.getBranch(), sourceFilePath);

            if (sourceFilePath != null && lineNumber != null) {
                url += "#lines-" + lineNumber;
            }
        } else if (scmType.equals(RepositoryScmType.GITLAB)) {
            // GitLab uses blob for a file and tree for the repository root.
            url = createPath(url, "-", sourceFilePath != null ? "blob" : "tree", repository.getBranch(), sourceFilePath);
            if (sourceFilePath != null && lineNumber != null) {
                url += "#L" + lineNumber;
            }
        }
        return "https://" + url;
    }

    /**
     * Joins the base and every non-null, non-empty part with slashes, so a missing file path
     * leaves no trailing slash.
     */
    private static String createPath(String url, String... parts) {
        List<String> pathParts = new ArrayList<>();
        pathParts.add(url);

        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                pathParts.add(part);
            }
        }

        return String.join("/", pathParts);
    }

    private static String createBaseScmLink(RepositoryInput repository, RepositoryScmType scmType) {
        if (scmType.equals(RepositoryScmType.BITBUCKET)) {
            OrganizationAndName organizationAndName = extractOrganizationAndNameFromPath(repository.determineScmPath());
            return repository.getOrigin() + "/projects/" + organizationAndName.organization() + "/repos/" + organizationAndName.name();
        }
        return repository.getOrigin() + "/" + repository.determineScmPath();
    }

    /*
     * Splits the path into the Bitbucket project (everything before the last slash) and the repo name.
     */
    private static OrganizationAndName extractOrganizationAndNameFromPath(String path) {
        // A path without a slash becomes the organization with an empty name, giving a link that
        // ends in /repos/.
        if (!path.contains("/")) {
            return new OrganizationAndName(path, "");
        }
        String[] pathParts = path.split("/");
        // Example: a/b/c gives organization a/b and name c.
        String organization = String.join("/", Arrays.copyOf(pathParts, pathParts.length -1));
        String name = pathParts[pathParts.length - 1];
        return new OrganizationAndName(organization, name);
    }

    private record OrganizationAndName(String organization, String name) {
    }
}
