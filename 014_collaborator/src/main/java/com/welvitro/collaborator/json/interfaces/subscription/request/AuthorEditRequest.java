/*
 * Combines a replacement author with a replacement role; the body is empty, so both mixins supply
 * every member.
 */
package com.welvitro.collaborator.json.interfaces.subscription.request;

import com.welvitro.collaborator.json.interfaces.subscription.HasNewAuthor;
import com.welvitro.collaborator.json.interfaces.subscription.HasNewRole;

public interface AuthorEditRequest extends HasNewAuthor, HasNewRole {
}
