/*
 * Mixin for a replacement author string, which AuthorEditRequest combines with HasNewRole.
 */
package com.welvitro.collaborator.json.interfaces.subscription;

public interface HasNewAuthor {
    String getNewAuthor();

    void setNewAuthor(String newAuthor);
}
