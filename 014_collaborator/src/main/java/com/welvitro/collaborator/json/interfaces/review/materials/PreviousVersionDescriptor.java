/*
 * Marker subtype that VersionDescriptor uses as its base version type; it adds no members.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public interface PreviousVersionDescriptor extends BaseVersionDescriptor
{

}
