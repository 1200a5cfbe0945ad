/*
 * Response contract that carries a list of ActionItem entries.
 */
package com.welvitro.jsonrpc.user;

import java.util.List;

public interface GetActionItemsResponse
{
	void setActionItems( List<ActionItem> actionItems );

	List<ActionItem> getActionItems();
}
