/*
 * Mixin for a replacement file pattern string, which FilePatternEditRequest combines with
 * HasNewRole.
 */
package com.welvitro.collaborator.json.interfaces.subscription;

public interface HasNewFilePattern {
    String getNewFilePattern();

    void setNewFilePattern(String newFilePattern);
}
