package com.welvitro.collaborator.ui.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/** A wizard dialog that can be resized and shows the progress of the wizard's work. */
public class ProgressWizardDialog extends WizardDialog
{
	public ProgressWizardDialog(Shell parentShell, IWizard wizard)
	{
		super(parentShell, wizard);
		setHelpAvailable(false);
	}
}
