/*
 * Carries a list of Assignment objects as one settable property.
 */
package com.welvitro.jsonrpc.review;

import java.util.List;

public interface ReviewParticipantsResponse
{
	List<Assignment> getAssignments();
	void setAssignments( List<Assignment> value );
}
