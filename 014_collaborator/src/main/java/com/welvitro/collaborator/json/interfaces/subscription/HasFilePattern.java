/*
 * Mixin with a get/set pair for a file pattern string, which FilePatternRequest combines with
 * HasRole.
 */
package com.welvitro.collaborator.json.interfaces.subscription;

public interface HasFilePattern {
    String getFilePattern();

    void setFilePattern(String filePattern);
}
