/*
 * Holds a file or blob as the API returns it and turns its text field into bytes. Base64 content
 * is decoded, content in any other encoding is taken as UTF-8 text, and missing content gives an
 * empty array.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * File content or blob of the API. The API sends the bytes in base64 with line breaks.
 */
public class GitHubFileContent {
    private String content;
    private String encoding;
    private String sha;

    /**
     * Maps the JSON key submodule_git_url onto this field.
     */
    @JsonProperty("submodule_git_url")
    private String submoduleUrl;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public String getSubmoduleUrl() {
        return submoduleUrl;
    }

    public void setSubmoduleUrl(String submoduleUrl) {
        this.submoduleUrl = submoduleUrl;
    }

    @JsonIgnore
    public byte[] getContentBytes() {
        if (content == null) {
            return new byte[0];
        }
        if ("base64".equals(encoding)) {
            // The MIME decoder ignores characters outside the base64 alphabet, which the basic
            // decoder would reject.
            return Base64.getMimeDecoder().decode(content);
        }
        return content.getBytes(StandardCharsets.UTF_8);
    }

    @JsonIgnore
    public String getContentString() {
        // Decodes the bytes as UTF-8, so bytes that are not valid UTF-8 come back as replacement
        // characters.
        return new String(getContentBytes(), StandardCharsets.UTF_8);
    }
}
