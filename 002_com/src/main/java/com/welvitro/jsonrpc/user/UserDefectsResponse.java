/*
 * Splits a user's defects into two DefectInfo lists, received and created, mirroring the comments
 * response.
 */
package com.welvitro.jsonrpc.user;

import com.welvitro.jsonrpc.review.DefectInfo;

import java.util.List;

public interface UserDefectsResponse
{
	List<DefectInfo> getReceivedDefects();

	void setReceivedDefects( List<DefectInfo> defects );

	List<DefectInfo> getCreatedDefects();

	void setCreatedDefects( List<DefectInfo> defects );
}
