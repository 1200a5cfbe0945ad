/*
 * Adds an email getter to IContributor.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.IContributor;

public interface IUnversionedContributor extends IContributor
{
    public String getEmail();
}
