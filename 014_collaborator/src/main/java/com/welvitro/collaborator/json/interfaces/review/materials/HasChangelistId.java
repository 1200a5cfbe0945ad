/*
 * Mixin for a nullable Integer changelist id, inherited through BaseChangelist.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public interface HasChangelistId {

	Integer getChangelistId();

	void setChangelistId(Integer changelistId);

}
