/*
 * A preference page with one text field per external diff setting, each one paired by index across
 * KEYS, LABELS, values and fields. The constructor takes a snapshot of the current values from the
 * options, createContents shows them, and performOk writes back through ConfigUtils only the keys
 * whose trimmed text differs from that snapshot.
 */
package com.welvitro.collaborator.ui.standalone.preferences;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.GlobalOptions;

import java.io.File;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The external diff viewer settings of the global options: the command and arguments for one file
 * and for several files, saved where "ccollab set" saves them.
 */
public class ExternalDiffPreferencePage extends PreferencePage
{
	/**
	 * The preference node ID, which ShowPrefs passes in to select this page.
	 */
	public static final String ID = ExternalDiffPreferencePage.class.getName();

	/** The options' keys, in the order of the fields. */
	private static final String[] KEYS = { "external-diff-single-file-command", "external-diff-single-file-command-args",
			"external-diff-multiple-files-command", "external-diff-multiple-files-command-args" };
	private static final String[] LABELS = { "Single file command:", "Single file arguments:", "Multiple files command:",
			"Multiple files arguments:" };

	private final String[] values;
	private final Text[] fields = new Text[KEYS.length];

	public ExternalDiffPreferencePage(GlobalOptions options)
	{
		super("External Diff Viewer");
		// Command files become path strings; a null command stays null and shows as an empty
		// field.
		values = new String[] { path(options.getExternalDiffSingleFileCommand()), options.getExternalDiffSingleFileCommandArgs(),
				path(options.getExternalDiffMultipleFilesCommand()), options.getExternalDiffMultipleFilesCommandArgs() };
		noDefaultAndApplyButton();
	}

	private static String path(File file)
	{
		return file == null ? null : file.getPath();
	}

	@Override
	protected Control createContents(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		for (int i = 0; i < KEYS.length; i++)
		{
			new Label(composite, SWT.NONE).setText(LABELS[i]);
			fields[i] = new Text(composite, SWT.BORDER);
			fields[i].setText(StringUtils.defaultString(values[i]));
			fields[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
		return composite;
	}

	/** Saves the fields that changed; an emptied field clears its option. */
	@Override
	public boolean performOk()
	{
		try
		{
			for (int i = 0; i < KEYS.length; i++)
			{
				String value = fields[i].getText().trim();
				// A null snapshot counts as empty, so leaving an unset option blank saves nothing;
				// likewise "  cmd " typed over a saved "cmd" saves nothing.
				if (!ObjectUtils.equals(value, StringUtils.defaultString(values[i])))
					ConfigUtils.saveConfig(KEYS[i], value);
			}
			return true;
		}
		catch (Exception e)
		{
			setErrorMessage("Could not save the settings: " + e.getMessage());
			// Keys saved before the failure stay saved; returning false keeps the dialog open so
			// the message can be seen.
			return false;
		}
	}
}
