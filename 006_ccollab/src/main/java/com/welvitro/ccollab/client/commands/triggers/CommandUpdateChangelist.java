/*
 * Rewrites a Perforce changelist description so that one line, starting with a configured prefix,
 * carries text about the changelist's review. The single argument is either a form file path
 * ('form-in change' trigger) or a changelist number ('change-submit' trigger), and execute or
 * executeJson picks the path from it. In the classic path the client finds the review and expands
 * the template itself. In the JSON path the server receives the current description, prefix and
 * template and returns the new text. Either way the result is written back only when it differs
 * from the stored description.
 */
package com.welvitro.ccollab.client.commands.triggers;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientFileException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ISimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.ITriggerCommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.DataModelStringReplacements;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.jsonrpc.TriggerService;
import com.welvitro.jsonrpc.impl.BatchRequest;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.triggers.TriggerFindReviewsByIdRequest;
import com.welvitro.jsonrpc.triggers.TriggerUpdateChangesResponse;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.newp4.P4ClientConf;
import com.welvitro.scm.impl.perforce.PerforceClientConfiguration;
import com.welvitro.scm.impl.perforce.PerforceSpec;
import com.welvitro.scm.impl.perforce.PerforceSystem;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;
import org.apache.commons.lang3.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CommandUpdateChangelist extends AbstractTriggerCommand
{
	/**
	 * Spec field holding the changelist description; both form-file paths read and write it.
	 */
	private static final String SPEC_DESCRIPTION = "Description";

	/** Descriptor for this command */
	@SuppressWarnings("hiding")
	public static final ISimpleCommandDescriptor DESCRIPTOR = new CommandUpdateChangelistDescriptor();

	/**
	 * Descriptor for the optional 'form-in change' install entry. It reports the same name as
	 * DESCRIPTOR, so both trigger entries run this one command; any system other than Perforce is
	 * rejected.
	 */
	public static final ITriggerCommandDescriptor TRIGGER_OPTIONAL = new ITriggerCommandDescriptor()
	{
		@Override
		public String getScmTriggerType(IScmSystem scmSystem)
		{
			if (PerforceSystem.INSTANCE.equals(scmSystem))
			{
				return "form-in change";
			}

			throw new IllegalArgumentException("Unsupported SCM system: " + scmSystem.getName());
		}

		@Override
		public boolean supportsIgnoreIntegrate()
		{
			return false;
		}

		@Override
		public String getName()
		{
			return DESCRIPTOR.getName();
		}
	};

	private static final String errorPrefix = "error: collab trigger: ";

	/**
	 * Marks the description line to rewrite. It is matched case-insensitively after trimming but
	 * written back as given; validate requires it to be non-blank.
	 */
	private String descriptionPrefix;
	/**
	 * Text placed after the prefix. It is expanded against the review in the classic path and sent
	 * to the server in the JSON path.
	 */
	private String descriptionTemplate;
	/**
	 * Either a form file path or a changelist number, as the trigger passes it; execute decides
	 * which.
	 */
	private String changelistSpec;

	private static final class CommandUpdateChangelistDescriptor extends SimpleCommandDescriptor implements ITriggerCommandDescriptor
	{
		private CommandUpdateChangelistDescriptor()
		{
			super(
					CommandUpdateChangelist.class,
					// Name
					"update-changelist",
					// Short description
					"Automatically update Perforce changelist with information about the review of that changelist",
					// Long description
					"If you are reviewing changelists prior to submit, you might want some text in your changelist description saying the changelist was reviewed, which review ID, participants, and so on.\n" +
							"\n" +
							"Running this command on the 'submit' trigger causes a description of the review to be added or updated in the changelist text when a pending changelist is submitted.  If you also run this trigger on 'form-in change' then users can see the data update whenever they edit the changelist.\n" +
							"\n" +
							"To install this trigger edit your Perforce Triggers list (see Perforce manual for details) and add a line like the following (except supply your installation directory for the ccollab application, replace <values> as appropriate, and put everything on one line even though the following text is word-wrapping):\n" +
							"\n" +
							"ccollabupdatechangelist change-submit //depot/... \"/usr/bin/ccollab --url <collabUrl> --user <collabUser> --password <collabPasswd> --scm perforce --p4-port <p4port> --p4-user <p4user> --p4-passwd <p4passwd> --p4-client <p4client> admin trigger update-changelist --description-prefix 'Review: ' --description-template 'ID ${review.id} by ${review.participants.rolename}' %changelist%\n" +
							"\n" +
							"Optionally you can also add on the next line:\n" +
							"ccollabupdatechangelist form-in change \"/usr/bin/ccollab --url <collabUrl> --user <collabUser> --password <collabPasswd> --scm perforce --p4-port <p4port> --p4-user <p4user> --p4-passwd <p4passwd> admin trigger update-changelist --description-prefix 'Review: ' --description-template 'ID ${review.id} by ${review.participants.rolename}' %formfile%\n" +
							"\n" +
							"Note - This example works under Windows, but under Unix the Perforce trigger system parses this line incorrectly, splitting up arguments by whitespace even though they are quoted using single-quotes.\n" +
							"\n" +
							"The solution is to use a separate shell script file to call our code and to call that script from the Perforce trigger.\n" +
							"\n" +
							"The --description-prefix prefix option is the prefix text that means: This is a line that should be updated with review information.  The trigger is allowed to replace everything after that prefix with review information.  If a changelist doesn't have a line with this prefix, a new line is appended to the end of the changelist description; otherwise the information is updated in-place.\n" +
							"\n" +
							"The --description-template option is a template that will be inserted after the prefix.  The template gives you a chance to decide which information about the review you want to include, in what order, and with any type of textual separators.\n" +
							"\n" +
							"The template uses the ${...} variable substitution subsystem to let you insert dynamic data.  In the example given above, the review ID and a list of participants is inserted between some English text.\n" +
							"\n" +
							"If there is a review in the system that matches this changelist, the text is always updated either in-place or appended as described.  On the other hand, if there is not already a review, the description is updated only if the prefix is already present; if there's no current review and no prefix than nothing is appended to the description.\n"
							,
					// Supported SCM systems
					PerforceSystem.INSTANCE);
		}

		@Override
		public String getScmTriggerType(IScmSystem scmSystem)
		{
			// The required install entry runs on change-submit for the whole depot; only Perforce
			// is accepted.
			if (PerforceSystem.INSTANCE.equals(scmSystem))
			{
				return "change-submit //depot/...";
			}

			throw new IllegalArgumentException("Unsupported SCM system: " + scmSystem.getName());
		}

		@Override
		public boolean supportsIgnoreIntegrate()
		{
			return false;
		}
	}

	@ValidateBean.Label("Description Prefix")
	@ValidateBean.Description("Prefix text for review line in changelist description")
	public void setDescriptionPrefix(String descriptionPrefix)
	{
		this.descriptionPrefix = descriptionPrefix;
	}

	public String getDescriptionPrefix()
	{
		return descriptionPrefix;
	}

	@ValidateBean.Label("Description Template")
	@ValidateBean.Description("Template text for review line in changelist description")
	public void setDescriptionTemplate(String descriptionTemplate)
	{
		this.descriptionTemplate = descriptionTemplate;
	}

	public String getDescriptionTemplate()
	{
		return descriptionTemplate;
	}

	/**
	 * The positional command argument; execute decides how it is read.
	 */
	@ValidateBean.Description("%changelist% for 'commit' trigger, or %formfile% for 'form-in change' trigger")
	@Command.Argument
	public void setChangelistSpec(String changelistSpec)
	{
		this.changelistSpec = changelistSpec;
	}

	public String getChangelistSpec()
	{
		return changelistSpec;
	}

	@Override
	public void validate() throws ValidateBean.ValidationException
	{
		// Inherited checks run first. A blank prefix or template then stops the command with a
		// ValidationException.
		super.validate();

		// validations
		if (StringUtils.isBlank(getDescriptionPrefix()))
		{
			throw new ValidateBean.ValidationException(errorPrefix + "--desc-prefix must be non-empty; see user's manual");
		}
		if (StringUtils.isBlank(getDescriptionTemplate()))
		{
			throw new ValidateBean.ValidationException(errorPrefix + "--desc-template must be non-empty; see user's manual");
		}

		log.debug("descriptionPrefix: " + descriptionPrefix);
		log.debug("descriptionTemplate: " + descriptionTemplate);
	}

	@Override
	public void execute(IProgressMonitor monitor) throws CollabClientException
	{
		//
		// Send error output to stdout
		//

		System.setErr(System.out);

		//
		// The argument is either a form file or a changelist number
		//

		File formFile = new File(changelistSpec);
		// -1 is the fallback for a non-numeric argument, so a literal '-1' is rejected like any
		// other non-number. An existing file wins over the number test: '1234' is read as a form
		// file if a file of that name exists in the working directory. Otherwise it updates
		// changelist 1234.
		int changelist = NumberUtils.parseInteger(changelistSpec, -1);
		if (formFile.exists())
		{
			executeFormInChange(formFile);
		}
		else if (changelist != -1)
		{
			executeCommit(changelist);
		}
		else
		{
			throw new CollabClientInvalidInputException("argument should be either %changelist% for 'commit' trigger, or %formfile% for 'form-in change' trigger");
		}
	}

	@Override
	public void executeJson(IProgressMonitor monitor) throws CollabClientException
	{
		//
		// Send error output to stdout
		//

		System.setErr(System.out);

		//
		// The argument is either a form file or a changelist number
		//

		File formFile = new File(changelistSpec);
		// Same dispatch as execute, but into the JSON variants where the server builds the
		// description.
		int changelist = NumberUtils.parseInteger(changelistSpec, -1);
		if (formFile.exists())
		{
			executeFormInChangeJson(formFile);
		}
		else if (changelist != -1)
		{
			executeCommitJson(changelist);
		}
		else
		{
			throw new CollabClientInvalidInputException("argument should be either %changelist% for 'commit' trigger, or %formfile% for 'form-in change' trigger");
		}
	}

	private void executeFormInChange(File formFile) throws CollabClientException
	{
		PerforceSpec spec;
		try
		{
			spec = new PerforceSpec(formFile);
		}
		catch (IOException e)
		{
			throw new CollabClientFileException("Could not read Perforce spec", formFile, e);
		}

		// A Change value of 'new', in any case, has no number to look a review up by, so the form
		// is left untouched.
		String changeIdStr = StringUtils.trim(spec.getProperty("Change"));
		if (StringUtils.equalsIgnoreCase(changeIdStr, "new"))
		{
			// Can't yet know anything about review, can't update
			// Not a bug
			log.debug("Cannot update changelist 'new'");
			return;
		}

		int changeId = NumberUtils.parseInteger(changeIdStr, -1);
		String changeDescription = spec.getProperty(SPEC_DESCRIPTION);
		log.debug("Description: " + changeDescription);

		// A change form needs a positive number and a Description field; anything else is reported
		// as a configuration error. When no review is found, the form file is not touched.
		if (changeId >= 1 && changeDescription != null)
		{
			IScmChangelist changelist = loadChangelist(changeId);
			Review review = SmartBearUtils.getFirstObject(findReviews(changelist));
			if (review != null)
			{
				changeDescription = updateChangelistDescription(changeDescription, review);

				// Update if it has really changed
				if (!ObjectUtils.equals(spec.getProperty(SPEC_DESCRIPTION), changeDescription))
				{
					spec.setProperty(SPEC_DESCRIPTION, changeDescription);
					try
					{
						spec.writeToFile(formFile);
					}
					catch (IOException e)
					{
						throw new CollabClientFileException("Could not write Perforce spec", formFile, e);
					}
				}
			}
		}
		else
		{
			throw new CollabClientInvalidInputException("configuration error: you are running the `updatechangelist` script on a form other than `change`.  Please remove this trigger.");
		}
	}

	private void executeCommit(int changelistId) throws CollabClientException
	{
		// Takes the first review returned for the changelist; with no review the method returns
		// and the description stays as it is.
		IScmChangelist changelist = loadChangelist(changelistId);

		String changelistDescription = changelist.getCommitInfo().getComment();
		Review review = SmartBearUtils.getFirstObject(findReviews(changelist));
		if (review == null)
		{
			return;
		}

		changelistDescription = updateChangelistDescription(changelistDescription, review);

		// Update if it has really changed
		if (!ObjectUtils.equals(changelist.getCommitInfo().getComment(), changelistDescription))
		{
			// The new description goes through the Perforce client's change call, which needs the
			// configuration to be a P4ClientConf.
			P4ClientConf config = (P4ClientConf) changelist.getClientConfiguration();
			config.change(changelist.getId(), changelistDescription, new NullProgressMonitor());
		}
	}

	private void executeFormInChangeJson(File formFile) throws CollabClientException
	{
		PerforceSpec spec;
		try
		{
			spec = new PerforceSpec(formFile);
		}
		catch (IOException e)
		{
			throw new CollabClientFileException("Could not read Perforce spec", formFile, e);
		}

		String changeIdStr = StringUtils.trim(spec.getProperty("Change"));
		if (StringUtils.equalsIgnoreCase(changeIdStr, "new"))
		{
			// Can't yet know anything about review, can't update
			// Not a bug
			log.debug("Cannot update changelist 'new'");
			return;
		}

		int changeId = NumberUtils.parseInteger(changeIdStr, -1);
		String changeDescription = spec.getProperty(SPEC_DESCRIPTION);
		log.debug("Description: " + changeDescription);

		if (changeId >= 1 && changeDescription != null)
		{
			IScmChangelist changelist = loadChangelist(changeId);
			// The server computes the new description; if it sends none back, the current text is
			// kept and the comparison below finds no change.
			changeDescription = getChangelistDescriptionJson(changelist, changeDescription);
			if (changeDescription == null)
			{
				return;
			}

			// Update if it has really changed
			if (!ObjectUtils.equals(spec.getProperty(SPEC_DESCRIPTION), changeDescription))
			{
				spec.setProperty(SPEC_DESCRIPTION, changeDescription);
				try
				{
					spec.writeToFile(formFile);
				}
				catch (IOException e)
				{
					throw new CollabClientFileException("Could not write Perforce spec", formFile, e);
				}
			}
		}
		else
		{
			throw new CollabClientInvalidInputException("configuration error: you are running the `updatechangelist` script on a form other than `change`.  Please remove this trigger.");
		}
	}

	private void executeCommitJson(int changelistId) throws CollabClientException
	{
		IScmChangelist changelist = loadChangelist(changelistId);

		String changelistDescription = changelist.getCommitInfo().getComment();
		// Unlike executeCommit, there is no client-side review lookup here. The server is always
		// asked, and only a description it returns can change anything.
		changelistDescription = getChangelistDescriptionJson(changelist, changelistDescription);
		if (changelistDescription == null)
		{
			return;
		}

		// Update if it has really changed
		if (!ObjectUtils.equals(changelist.getCommitInfo().getComment(), changelistDescription))
		{
			P4ClientConf config = (P4ClientConf) changelist.getClientConfiguration();
			config.change(changelist.getId(), changelistDescription, new NullProgressMonitor());
		}
	}

	private String getChangelistDescriptionJson(IScmChangelist changelist, String changelistDescription) throws CollabClientException
	{
		// The request goes through a service bound to a batch, and the response is read only after
		// sendBatch has sent that batch.
		BatchRequest batch = createBatchRequest();
		TriggerService triggerService = JsonRpcUtils.create(TriggerService.class, batch);

		TriggerFindReviewsByIdRequest request = JsonRpcUtils.create(TriggerFindReviewsByIdRequest.class);
		// Identifies the changelist, its SCM, the server connection settings and the calling user.
		// It also carries the current description with the prefix and template.
		request.setChangeListId(changelist.getId());
		request.setScmName(changelist.getClientConfiguration().getScmSystem().getName());
		request.setConnectionParams(changelist.getClientConfiguration().getServerConfiguration(null, null, changelist).asList());
		request.setUserGuid(getCurrentUserInfo().getGuid());
		request.setChangeDescription(changelistDescription);
		request.setDescriptionPrefix(descriptionPrefix);
		request.setDescriptionTemplate(descriptionTemplate);

		TriggerUpdateChangesResponse response = triggerService.updateChangelist(request);
		sendBatch(batch);

		// A null description in the response keeps the input, so the result is null only when the
		// input was.
		if (response.getDescription() != null)
		{
			changelistDescription = response.getDescription();
		}
		return changelistDescription;
	}

	private IScmChangelist loadChangelist(int changelistId) throws ScmCommunicationException, ScmConfigurationException
	{
		// Requires a Perforce configuration. Both Perforce client configuration types look a
		// changelist up by its number passed as a string.
		IScmClientConfiguration clientConfig = requireScm(PerforceSystem.INSTANCE, new NullProgressMonitor());

		if ( clientConfig instanceof P4ClientConf)
		{
			return ((P4ClientConf) clientConfig).getChangelist(Integer.toString(changelistId), new NullProgressMonitor());
		}
		else
		{
			return ((PerforceClientConfiguration) clientConfig).getChangelist(Integer.toString(changelistId), new NullProgressMonitor());
		}
	}

	private String updateChangelistDescription(String changelistDescription, Review review)
	{
		// Runs the template through DataModelStringReplacements set up with this review, then
		// places the result after the prefix.
		DataModelStringReplacements replacer = new DataModelStringReplacements();
		replacer.setReview(review);

		return updateChangelistDescription(changelistDescription, descriptionPrefix, replacer.replaceStrings(descriptionTemplate));
	}

	static String updateChangelistDescription(String changeDescription, String prefix, String replacement)
	{
		// A blank prefix gives no line to anchor to, so the description is returned unchanged.
		if (StringUtils.isBlank(prefix))
		{
			return changeDescription;
		}

		// The pattern is '^', the trimmed prefix escaped for a pattern, then the rest of that
		// line. MULTILINE lets ^ and $ match at every line, and case is ignored. Example: prefix
		// 'Review: ' and description 'Fix crash\nreview: ID 3' match 'review: ID 3'.
		Pattern patternLocate = Pattern.compile("^" + Strings.escapeForPattern(prefix.trim()) + "[^\\r\\n]*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		Matcher locate = patternLocate.matcher(changeDescription);

		if (locate.find())
		{
			int start = locate.start();
			int end = locate.end();

			// Only the first matching line is replaced; text before and after it is kept, and the
			// untrimmed prefix is written. Continuing the example with replacement 'ID 7', the
			// result is 'Fix crash\nReview: ID 7'.
			return changeDescription.substring(0, start) + prefix + replacement + changeDescription.substring(end);
		}
		else
		{
			// With no matching line, a blank description is replaced outright by prefix plus
			// replacement, dropping any whitespace it held.
			if (StringUtils.isBlank(changeDescription))
			{
				return prefix + replacement;
			}
			StringBuffer result = new StringBuffer(changeDescription);

			// Otherwise the new line goes at the end, after a platform line separator unless the
			// text already ends in CR or LF. Example: 'Fix crash' becomes 'Fix crash', a
			// separator, then 'Review: ID 7'.
			char lastChar = changeDescription.charAt(changeDescription.length() - 1);
			if (lastChar != '\n' && lastChar != '\r')
			{
				result.append(SystemUtils.LINE_SEPARATOR);
			}

			result.append(prefix).append(replacement);
			return result.toString();
		}
	}

	/**
	 * Shared logger for the debug output in validate and the form-file paths.
	 */
	private static final Log log = LogFactory.getLog(CommandUpdateChangelist.class);

}
