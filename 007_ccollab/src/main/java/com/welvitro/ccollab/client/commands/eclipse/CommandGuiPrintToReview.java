/*
 * Defines the "print-to-review" GUI command, which takes an optional document name and optional
 * page images and passes them to the standalone PrintToReview UI application.
 * getApplicationArguments extends a copy of the superclass's argument map with these two values,
 * read through their getters.
 */
package com.welvitro.ccollab.client.commands.eclipse;

import com.google.common.collect.Maps;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.ISimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.IFileListRef;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CommandGuiPrintToReview extends AbstractGuiCreateReviewCommand {

	public static final ISimpleCommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
			CommandGuiPrintToReview.class, "print-to-review",
			"Print a document to a Review",
			"Print a document to a Review", null,
			true);
	private String documentName;
	private IFileListRef[] pageImages;

	@ValidateBean.Optional
	@ValidateBean.Description("Document name")
	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getDocumentName() {
		// defaultString turns an unset name into an empty string, so the "--document-name" entry
		// never holds null.
		return StringUtils.defaultString(documentName);
	}

	@ValidateBean.Optional
	@ValidateBean.Description("Specify full path to one or more image pages for the document")
	@ValidateBean.Token("page-image")
	public void setPageImages(IFileListRef[] pageImages) {
		this.pageImages = pageImages;
	}

	public IFileListRef[] getPageImages() {
		return pageImages;
	}

	public CommandGuiPrintToReview() {
		super("com.welvitro.collaborator.ui.standalone.PrintToReview");
	}

	@Override
	protected Map<?, ?> getApplicationArguments() {
		Map<Object, Object> args = Maps.newHashMap(super
				.getApplicationArguments());
		// The page image refs are flattened into one file list by IFileListRef.Util before being
		// stored under "--page-image".
		args
				.put("--page-image", IFileListRef.Util
						.getFileList(getPageImages()));
		args.put("--document-name", getDocumentName());
		return args;
	}
}
