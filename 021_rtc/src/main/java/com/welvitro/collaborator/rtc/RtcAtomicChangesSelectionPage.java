/*
 * Replaces the base table's input with the given patches and then selects the default selection
 * again, so preselected change sets that are among the patches appear chosen.
 */
package com.welvitro.collaborator.rtc;

import com.welvitro.beans.IScmOptions;
import com.welvitro.collaborator.ui.wizards.AtomicChangesSelectionPage;

import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Composite;

/** Lets the user choose among the change sets taken from the RTC selection. */
public class RtcAtomicChangesSelectionPage extends AtomicChangesSelectionPage
{
	private final List<RtcPatch> patches;

	public RtcAtomicChangesSelectionPage(String title, IScmOptions options, List<RtcPatch> patches)
	{
		super(title, options);
		this.patches = patches;
	}

	@Override
	protected StructuredViewer createViewer(Composite parent)
	{
		StructuredViewer viewer = super.createViewer(parent);
		// Because the input is replaced after the base viewer is built, default elements that are
		// not among the patches are no longer shown.
		viewer.setInput(patches);
		viewer.setSelection(getDefaultSelection(), true);
		return viewer;
	}
}
