/*
 * Connects admin-configured trigger commands, stored as big-string metadata fields, to the runtime
 * trigger wrappers. loadSystemTriggers makes sure a field exists for each named system trigger and
 * builds one CollabTrigger per field in the category. Each object keeps its command as an array
 * whose element 0 is the executable and whose later elements are the arguments. save writes that
 * array back to the matching field, and getTrigger turns the sequence number into exactly one
 * enabled event on a wrapper around a command-line trigger.
 */
package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** This wraps the several arguments needed for trigger functions into something
 *  which can be stored as a metadata field and executed.
 */
public class CollabTrigger
{
	private static final Log log= LogFactory.getLog(CollabTrigger.class);

	private static final String TRIGGER_METADATA_CATEGORY= "AdminTriggerFields";

	/**
	 * Names and descriptions are parallel arrays: index i is created with sequence number i + 1,
	 * which getTrigger's switch maps to an event, e.g. "Defect Activity" at index 4 gets 5 and
	 * enables defect activity.
	 */
	private static final String[] TRIGGER_NAMES=
	{
		"Review Created", "Review Phase Changed", "Added Files", "Notifications Sent", "Defect Activity", "User Created", "Role Changed"
	};

	private static final String[] TRIGGER_DESCRIPTIONS=
	{
		"Review created.  No files or participants yet.",
		"Review phase changed, e.g. Planning -> Inspection or Inspection -> Cancelled.",
		"Files and/or changelists attached to a review.",
		"A notification (email, RSS, etc.) was sent to someone.",
		"A defect was added, modified, or marked open/fixed.  Use the defect unique ID to determine the difference.",
		"A new user was created.  This runs whether or not the creation was automated or manual.",
		"A participant was added, modified or removed from a review."
	};

	private String title;
	private int sequenceNumber;
	private String description;
	private String[] arguments;

	/**
	 * Arguments are stored as one metadata string with elements joined by newlines; element 0 is
	 * the executable. StringUtils.splitPreserveAllTokens gives null for null input and keeps empty elements.
	 * The fallback guarantees at least one element, so getExecutable never indexes an empty array.
	 */
	public CollabTrigger(MetaDataDescription desc)
	{
		title= desc.getTitle();
		sequenceNumber= desc.getSequenceNumber();
		description= desc.getDescription();

		MetaDataObject metaData= MetaDataObject.createFromFields(desc.getEngine(), Collections.singletonList(desc), null);
		// The field is read under the trigger's own title, with an empty string when unset.
		String s= metaData.getString(title, "");
		arguments= StringUtils.splitPreserveAllTokens(s, '\n');

		if (arguments == null || arguments.length == 0)
			arguments= new String[] {""};
	}

	public boolean save(Engine engine)
	{
		List<MetaDataDescription> hits= engine.metaDataDescriptionsFind(1, TRIGGER_METADATA_CATEGORY, title);

		if (!hits.isEmpty())
		{
			// Duplicate entries are only logged; just the first one is updated.
			if (hits.size() > 1)
				log.error("error: " + hits.size() + " metadata entries found for trigger " + title);

			MetaDataObject metaData= MetaDataObject.createFromFields(engine, Collections.singletonList(hits.get(0)), null);
			// Joining with newlines inverts the constructor's split, so empty elements survive a
			// save and reload.
			metaData.setString(title, StringUtils.join(arguments, '\n'));

			return true;
		}

		log.error("error: no trigger metadata for " + title);
		return false;
	}

	/**
	 * Title and description stay null and sequenceNumber stays 0 here, so getTrigger on such an
	 * object reaches the default branch and logs an error.
	 */
	public CollabTrigger(String exe, String args)
	{
		arguments= parseArguments(exe, args);
	}

	/**
	 * An empty executable marks the trigger as not configured.
	 */
	public boolean isEmpty()
	{
		return getExecutable().length() == 0;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public int getSequenceNumber()
	{
		return sequenceNumber;
	}

	public String getExecutable()
	{
		return arguments[0];
	}

	public void setExecutable(String exe)
	{
		arguments[0]= exe;
	}

	/**
	 * Rejoins the arguments after element 0 with single spaces, keeping any quotes, e.g. {"run",
	 * "-a", "\"x y\""} gives -a "x y".
	 */
	public String getArguments()
	{
		if (arguments.length < 2)
			return "";

		StringBuilder args= new StringBuilder(arguments[1]);

		for (int i= 2; i < arguments.length; i++)
		{
			args.append(" " + arguments[i]);
		}

		return args.toString();
	}

	public void setArguments(String args)
	{
		// The current executable is kept and only the argument part is re-tokenized.
		arguments= parseArguments(getExecutable(), args);
	}

	/**
	 * Each element has leading and trailing double quotes stripped, e.g. "\"x y\"" becomes x y;
	 * these unquoted values are what the command-line trigger receives.
	 */
	public String[] getRawParameters()
	{
		String[] rawParameters= new String[arguments.length];
		rawParameters[0]= arguments[0];

		for (int i= 0; i < arguments.length; i++)
		{
			rawParameters[i]= StringUtils.strip(arguments[i], "\"");
		}

		return rawParameters;
	}

	public static String[] parseArguments(String exe, String args)
	{
		ArrayList<String> list= Strings.listStringTokens(args, true);
		// Putting the executable at index 0 gives the same layout as the stored form.
		list.add(0, exe);
		return list.toArray(new String[list.size()]);
	}

	public TriggerWrapper getTrigger()
	{
		TriggerWrapper trigger= new TriggerWrapper(new CommandLineTrigger(getRawParameters()));
		// All events are switched off first so only the one matching the sequence number fires.
		trigger.setDoAll(false);

		switch(sequenceNumber)
		{
		case 1: trigger.setDoReviewCreated(true);        break;
		case 2: trigger.setDoReviewPhaseChanged(true);   break;
		case 3: trigger.setDoAddedFiles(true);           break;
		case 4: trigger.setDoNotificationSent(true);     break;
		case 5: trigger.setDoDefectActivity(true);       break;
		case 6: trigger.setDoUserCreated(true);          break;
		case 7: trigger.setDoRoleChanged(true);          break;
		default:
			log.error("unrecognized trigger index encountered");
		}

		return trigger;
	}

	public static CollabTrigger[] loadSystemTriggers(Engine engine)
	{
		ArrayList<CollabTrigger> list= new ArrayList<CollabTrigger>();
		List<MetaDataDescription> triggers= engine.metaDataDescriptionsForCategory(TRIGGER_METADATA_CATEGORY);

		// Any count other than the number of names creates each missing system entry, with ordinals
		// 1..7, then reloads the list.
		if (triggers.size() != TRIGGER_NAMES.length)
		{
			log.info(triggers.size() + " triggers found - creating missing system triggers");

			for (int i= 0; i < TRIGGER_NAMES.length; i++)
			{
				int ordinal= i + 1;
				boolean found= false;
				// Entries are matched by title alone; descriptions and ordinals of existing
				// entries are not checked.
				for (MetaDataDescription existing : triggers)
				{
					if (TRIGGER_NAMES[i].equals(existing.getTitle()))
						found= true;
				}
				if (!found)
					engine.metaDataDescriptionCreate(TRIGGER_METADATA_CATEGORY, TRIGGER_NAMES[i], TRIGGER_DESCRIPTIONS[i], ordinal, MetaDataDescription.Type.STRINGBIG, null);
			}

			// Reloading picks up the newly created entries so each gets a CollabTrigger.
			triggers= engine.metaDataDescriptionsForCategory(TRIGGER_METADATA_CATEGORY);
		}

		for (MetaDataDescription trigger : triggers)
		{
			list.add(new CollabTrigger(trigger));
		}

		return list.toArray(new CollabTrigger[list.size()]);
	}
}
