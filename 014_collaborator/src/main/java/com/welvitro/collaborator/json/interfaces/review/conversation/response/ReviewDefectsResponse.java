/*
 * Wraps a list of DefectInfo entries, which are set and read as one whole list.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

import com.welvitro.collaborator.json.interfaces.review.conversation.DefectInfo;

import java.util.List;

public interface ReviewDefectsResponse {
	List<DefectInfo> getDefects();

	void setDefects(List<DefectInfo> defects);
}
