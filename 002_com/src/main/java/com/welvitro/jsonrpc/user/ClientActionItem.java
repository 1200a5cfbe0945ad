/*
 * Action item extended with a list of ClientScmMaterials entries for the client.
 */
package com.welvitro.jsonrpc.user;

import java.util.List;

public interface ClientActionItem extends ActionItem
{
	List<ClientScmMaterials> getClientScmMaterials();

	void setClientScmMaterials( List<ClientScmMaterials> clientScmMaterials );
}
