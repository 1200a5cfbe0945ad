/*
 * Full-featured product set: it keeps every capability flag of FeatureSetEverything and supplies
 * only the identity, the icon and the community page settings. The community page is off by
 * default and may be disabled, there is no default page URL, and the admin wizard sidebar gets no
 * extra HTML, signalled by null.
 */
package com.welvitro.ccollab.datamodel.manager;

import com.welvitro.ccollab.datamodel.IFeatures;

public class FeatureSetEnterprise extends FeatureSetEverything {
	public static final IFeatures SINGLETON = new FeatureSetEnterprise();

	@Override
	public String getToken() {
		return "enterprise";
	}

	@Override
	public String getPrimaryName() {
		return "Collaborator";
	}

	@Override
	public String getSecondaryName() {
		return "";
	}

	@Override
	public String getFavoritesIconPath() {
		return "i/cc.ico";
	}

	@Override
	public String getCommunityPageURL(int versionMajor, int versionMinor) {
		// Version numbers are joined with a dash, e.g. major 7 and minor 2 give a path ending in
		// "startpage-7-2.aspx".
		return "community.example/startpages/collaborator/startpage-" +
				versionMajor + "-" + versionMinor + ".aspx";
	}

	@Override
	public String getDefaultCommunityPageURL() {
		return null;
	}

	@Override
	public boolean canDisableCommunityPage() {
		return true;
	}

	@Override
	public boolean isCommunityPageEnabled() {
		return false;
	}

	@Override
	public String getHtmlUnderAdminWizardSidebar() {
		return null;
	}
}
