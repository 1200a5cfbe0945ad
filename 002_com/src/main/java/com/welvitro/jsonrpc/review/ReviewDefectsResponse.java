/*
 * Carries a list of DefectInfo entries that is read and replaced as a whole.
 */
package com.welvitro.jsonrpc.review;

import java.util.List;

public interface ReviewDefectsResponse
{
	List<DefectInfo> getDefects();
	void setDefects( List<DefectInfo> value );
}
