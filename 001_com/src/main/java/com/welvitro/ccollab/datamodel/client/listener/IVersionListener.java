/*
 * Callback contract for an IVersion, reporting its new title and VersionType.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.VersionType;

public interface IVersionListener
{
	void titleChanged(IVersion source, String value);
	void versionTypeChanged(IVersion source, VersionType value);
}
