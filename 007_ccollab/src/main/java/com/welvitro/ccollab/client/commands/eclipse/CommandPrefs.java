/*
 * Defines the "prefs" command, which opens the preferences dialog through the standalone ShowPrefs
 * UI application, optionally at a given page id.
 */
package com.welvitro.ccollab.client.commands.eclipse;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.ISimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;

import java.util.Collections;
import java.util.Map;

public class CommandPrefs extends AbstractGuiCommand {

	public static final ISimpleCommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
			CommandPrefs.class, "prefs", "Show preferences dialog");

	public CommandPrefs() {
		super("com.welvitro.collaborator.ui.standalone.ShowPrefs");
	}

	private String pageId;

	@ValidateBean.Description("ID of preference page to show")
	@ValidateBean.Optional
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getPageId() {
		return pageId;
	}

	@Override
	protected Map<?, ?> getApplicationArguments() {
		// singletonMap accepts a null value, so "--page-id" is present even when no page was
		// given, and unlike the review commands nothing from the superclass's arguments is
		// included.
		return Collections.singletonMap("--page-id", getPageId());
	}
}
