/*
 * Describes one changed file of a commit as read from JSON and derives further values from two of
 * its fields. The contents URL yields the commit hash through its ref parameter. The patch text
 * shows whether the file is a submodule and which commit it moved from and to.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileStatus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class GitHubFile {
    private String filename;
    private FileStatus status;
    private String sha;
    private String patch;

    @JsonProperty("previous_filename")
    private String previousFilename;

    @JsonProperty("contents_url")
    private String contentsUrl;

    /**
     * Not read from JSON; filled from contents_url or set directly.
     */
    @JsonIgnore
    private String commitHash;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public FileStatus getStatus() {
        return status;
    }

    public void setStatus(FileStatus status) {
        this.status = status;
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public String getPreviousFilename() {
        return previousFilename;
    }

    public void setPreviousFilename(String previousFilename) {
        this.previousFilename = previousFilename;
    }

    public String getPatch() {
        return patch;
    }

    public void setPatch(String patch) {
        this.patch = patch;
    }

    public String getContentsUrl() {
        return contentsUrl;
    }

    /**
     * Only non-empty URLs longer than 41 characters are stored; any other value leaves both the
     * URL and the hash as they were. The hash is the text after the last ref=, so a URL ending in
     * ?ref=abc123 gives abc123.
     */
    public void setContentsUrl(String contentsUrl) {
        if (StringUtils.isNotEmpty(contentsUrl) && contentsUrl.length() > 41) {
            this.contentsUrl = contentsUrl;
            commitHash = contentsUrl.substring(contentsUrl.lastIndexOf("ref=") + 4);
        }
    }

    public void setCommitHash(String commitHash) {
        this.commitHash = commitHash;
    }

    public String getCommitHash() {
        return commitHash;
    }

    /**
     * Cuts the first eight characters, so commitHash must be set and at least that long.
     */
    public String getCommitHash8() {
        return commitHash.substring(0, 8);
    }

    /**
     * A file counts as a submodule when its patch mentions Subproject commit anywhere.
     */
    public boolean isSubmodule() {
        return patch != null && patch.contains("Subproject commit");
    }

    /**
     * Takes the 40 characters that follow -Subproject commit on the removed line. Returns an empty
     * string when the file is not a submodule or no such line exists. Example: a patch line of
     * -Subproject commit followed by 40 characters returns those 40 characters.
     */
    public String submoduleBase() {
        if (!isSubmodule()) {
            return "";
        }
        Pattern pattern = Pattern.compile("-Subproject commit (.{40})");
        Matcher matcher = pattern.matcher(patch);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Mirrors submoduleBase for the added +Subproject commit line; the plus is escaped because it
     * is a regex quantifier.
     */
    public String submoduleHead() {
        if (!isSubmodule()) {
            return "";
        }
        Pattern pattern = Pattern.compile("\\+Subproject commit (.{40})");
        Matcher matcher = pattern.matcher(patch);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    /**
     * Shows at most the first 8 characters of commitHash, which may be unset.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("filename", filename)
                .append("previousFilename", previousFilename)
                .append("status", status)
                .append("sha", sha)
                .append("commitHash", StringUtils.left(commitHash, 8))
                .toString();
    }
}
