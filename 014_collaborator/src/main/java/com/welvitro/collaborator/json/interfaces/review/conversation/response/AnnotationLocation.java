/*
 * Adds no members to VersionLocation, so it exposes the same review, path and version fields.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

public interface AnnotationLocation extends VersionLocation {
}
