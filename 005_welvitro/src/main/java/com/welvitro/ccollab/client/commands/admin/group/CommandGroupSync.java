/*
 * Makes the server's group setup match an XML document read from a file or from standard input.
 * execute first requires the current user to be an administrator. It then opens the input stream,
 * wraps it as a SAX input source and hands it to the engine's group sync together with the two
 * flags and the acting user. Failures to open the input and sync errors are each rethrown as
 * client exceptions that keep the original cause, and success is reported through the progress
 * monitor.
 */
package com.welvitro.ccollab.client.commands.admin.group;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientFileException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.IInputStreamRef;
import com.welvitro.ccollab.datamodel.GroupSyncException;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.InputSource;

public class CommandGroupSync extends Command
{
	public static final ICommandDescriptor DESCRIPTOR =	new SimpleCommandDescriptor(CommandGroupSync.class,
			"sync", "Sync to supplied XML",
			"Synchronize the server's group configuration to match that of the supplied XML.  " +
			"However, no changes will be made to manually-created groups.  " +
			"See the user's manual for documentation on the XML format. " +
			"You must be an Administrator to execute this command.\n\n" +
			"Examples:\n" +
			"\tccollab admin group sync /tmp/input --delete-groups\n" +
			"\tcat /tmp/input | ccollab admin group sync - --create-users\n\n" +
			
			"Example XML input:\n\n" +
			"<groups>\n" +
			"\t<group guid=\"groupa\" title=\"Group A\" description=\"The A Group concerned with initials\">\n" +
			"\t\t<member-user login=\"alice\" />\n" +
			"\t\t<member-user login=\"adama\" />\n" +
			"\t</group>\n" +
			"\t<group guid=\"groupb\" title=\"Group B\" description=\"The B Group that includes those in Group A\">\n" +
			"\t\t<member-user login=\"bob\" />\n" +
			"\t\t<member-user login=\"betty\" />\n" +
			"\t\t<member-group guid=\"groupa\" />\n" +
			"\t</group>\n" +
			"\t<group guid=\"groupc\" title=\"Group C\" description=\"The C Group that is everyone.\" \n" +
			"\t\tincludes-all-users=\"true\" allow-associate-with-reviews=\"no\" >\n" +
			"\t\t<member-group guid=\"groupb\" />\n" +
			"\t</group>\n" +
			"</groups>\n"
			);

	/**
	 * Bound as the first positional argument; the reference it receives is only opened later,
	 * inside execute.
	 */
	@Command.Argument
	@ValidateBean.Ordering(1) @ValidateBean.Token("syncfile") @ValidateBean.Description("Filename of the input XML syncdata, or - for stdin")
	public void setSyncFile(IInputStreamRef inputRef) {
		this.syncInputRef = inputRef;
	}

	public IInputStreamRef getSyncFile() {
		return syncInputRef;
	}

	protected IInputStreamRef syncInputRef;

	@ValidateBean.Optional
	@ValidateBean.BooleanStyle(ValidateBean.BooleanStyleType.FLAG)
	@ValidateBean.Description("Whether to delete groups not in the syncdata; if not specified, groups are disabled instead.")
	public void setDeleteGroups(Boolean enabled) {
		deleteGroups = enabled;
	}

	public Boolean getDeleteGroups() {
		return deleteGroups;
	}

	/**
	 * Starts as false, so the flag is off unless given on the command line; the value goes
	 * unchanged to the engine's sync call.
	 */
	protected Boolean deleteGroups = false;

	@ValidateBean.Optional
	@ValidateBean.BooleanStyle(ValidateBean.BooleanStyleType.FLAG)
	@ValidateBean.Description("Whether to create users in the syncdata that don't already exist; " +
			"if not specified, nonexistent users will be ignored.")
	public void setCreateUsers(Boolean enabled) {
		createUsers = enabled;
	}

	public Boolean getCreateUsers() {
		return createUsers;
	}

	/**
	 * Also false by default and passed unchanged to the sync; per its description, users missing
	 * from the server are then ignored.
	 */
	protected Boolean createUsers = false;


	@Override
	protected void execute(IProgressMonitor monitor) throws CollabClientException
	{
		// The admin check comes before the input is opened, so a refused caller never reads the
		// file or standard input.
		if (!getCurrentUser().isAdministrator()) {
			throw new CollabClientMustBeAdminException("Cannot sync groups");
		}

		InputStream inputStream;
		try {
			inputStream = syncInputRef.getInputStream();
		} catch (IOException e) {
			// An I/O failure while opening the input is wrapped in a file exception that names the
			// input reference.
			throw new CollabClientFileException("Problem reading syncXml", syncInputRef, e);
		}

		try {
			getEngine().groupSync(new InputSource(inputStream), deleteGroups, createUsers, getCurrentUser());
		} catch (GroupSyncException e) {
			// Sync errors surface as invalid input, with the sync message appended to a fixed
			// prefix and the cause kept.
			throw new CollabClientInvalidInputException("Problem syncing groups: " + e.getMessage(), e);
		}
		
		monitor.subTask("Groups synced successfully");
	}

}
