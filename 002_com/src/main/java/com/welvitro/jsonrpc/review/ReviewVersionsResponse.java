/*
 * Carries a list of ReviewChangelist objects as one settable property.
 */
package com.welvitro.jsonrpc.review;

import java.util.List;

public interface ReviewVersionsResponse
{
	List<ReviewChangelist> getChangelists();
	void setChangelists(List<ReviewChangelist> value);
}
