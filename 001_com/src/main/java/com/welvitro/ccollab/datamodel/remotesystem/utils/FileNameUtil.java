package com.welvitro.ccollab.datamodel.remotesystem.utils;

/**
 * Names of files: those that hold saved API payloads, and those of reviewed files.
 */
public final class FileNameUtil {

    private FileNameUtil() {
    }

    /**
     * Fills the "%s" places of template with the parts, in order.
     */
    public static String buildFileName(String template, Object... parts) {
        return String.format(template, parts);
    }

    /**
     * A file of the configured repository keeps its name; a file of another repository, such as
     * a submodule, is prefixed with that repository's name.
     */
    public static String toBitbucketFileName(String repo, String fileName, String configRepoName) {
        return repo.equalsIgnoreCase(configRepoName) ? fileName : repo + "/" + fileName;
    }
}
