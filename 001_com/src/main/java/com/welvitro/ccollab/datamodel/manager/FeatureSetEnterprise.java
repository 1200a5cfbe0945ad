/*
 * Top feature set. It extends FeatureSetEverything and switches on all six features that base
 * leaves off: external authentication, server-side triggers, electronic signatures, zip archiving,
 * SSO and Simulink. It also supplies its own token, names, icon and community page settings.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.IFeatures;

public class FeatureSetEnterprise extends FeatureSetEverything
{
	public static final IFeatures SINGLETON = new FeatureSetEnterprise();

	@Override
	public String getToken()
	{
		return "enterprise";
	}

	@Override
	public String getPrimaryName()
	{
		return "Collaborator";
	}

	@Override
	public String getSecondaryName()
	{
		// The leading space lets the inherited getName join the two names with a separator, and
		// getStyleName removes it again.
		return " Enterprise";
	}

	@Override
	public String getFavoritesIconPath()
	{
		return "i/browser-favorite-icon.ico";
	}

	@Override
	public String getCommunityPageURL(int versionMajor, int versionMinor)
	{
		// The path is built from the version numbers with no scheme, so version 9.2 gives a path
		// ending in "startpage-9-2.aspx".
		return "community.example/startpages/collaborator/startpage-" + versionMajor + "-" + versionMinor + ".aspx";
	}

	@Override
	public String getDefaultCommunityPageURL()
	{
		return null;
	}

	@Override
	public boolean canDisableCommunityPage()
	{
		return true;
	}

	@Override
	public boolean isCommunityPageEnabled()
	{
		// The community page is off by default, can be disabled, and has no default URL.
		return false;
	}

	@Override
	public String getHtmlUnderAdminWizardSidebar()
	{
		// Returns null where the demo set returns sidebar text.
		return null;
	}

	@Override
	public boolean supportsArchiveToZip() {
		return true;
	}

	@Override
	public boolean supportsSSO() {
		return true;
	}

    @Override
	public boolean supportsElectronicSignatures()
	{
		return true;
	}

	@Override
	public boolean supportsServerSideTriggers()
	{
		return true;
	}

	@Override
	public boolean supportsExternalAuthentication()
	{
		return true;
	}

	@Override
	public boolean supportsSimulink()
	{
		return true;
	}
}
