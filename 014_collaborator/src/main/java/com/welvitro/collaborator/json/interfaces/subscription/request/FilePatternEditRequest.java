/*
 * Combines a replacement file pattern with a replacement role; the body is empty, so both mixins
 * supply every member.
 */
package com.welvitro.collaborator.json.interfaces.subscription.request;

import com.welvitro.collaborator.json.interfaces.subscription.HasNewFilePattern;
import com.welvitro.collaborator.json.interfaces.subscription.HasNewRole;

public interface FilePatternEditRequest extends HasNewFilePattern, HasNewRole {
}
