/*
 * Mixin with a get/set pair for an author string, which AuthorRequest combines with HasRole.
 */
package com.welvitro.collaborator.json.interfaces.subscription;

public interface HasAuthor {
    String getAuthor();

    void setAuthor(String author);
}
