/*
 * Contract for the first-run setup flow: whether to show the admin starter, which products to
 * offer, and activating the chosen product's license.
 */
package com.welvitro.ccollab.datamodel.init;

import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ProductInfo;
import com.welvitro.ccollab.service.api.v7001.ServiceRuntimeException;

import java.util.ArrayList;

public interface IInitManager
{
	public boolean showAdminStarter( User user );

	public ArrayList<ProductInfo> getProductItems() throws ServiceRuntimeException;

	public void activateProductFirstRun( String selectedProductToken, String supplied ) throws ServiceRuntimeException;
}
