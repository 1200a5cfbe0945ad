/*
 * Response contract that carries a list of ClientActionItem entries.
 */
package com.welvitro.jsonrpc.user;

import java.util.List;

public interface ClientActionItemResponse
{
	List<ClientActionItem> getClientActionItems();

	void setClientActionItems( List<ClientActionItem> clientActionItems );
}
