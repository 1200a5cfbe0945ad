/*
 * Combines an author string with a role through two mixins and adds no members of its own.
 */
package com.welvitro.collaborator.json.interfaces.subscription.request;

import com.welvitro.collaborator.json.interfaces.subscription.HasAuthor;
import com.welvitro.collaborator.json.interfaces.subscription.HasRole;

public interface AuthorRequest extends HasAuthor, HasRole {
}
