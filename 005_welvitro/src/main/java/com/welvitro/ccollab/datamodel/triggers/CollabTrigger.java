package com.welvitro.ccollab.datamodel.triggers;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains data that specify how to run a command-line trigger.  
 * This encapsulates the executable name, as well as the command-line arguments.
 * This can also write data to the Collaborator engine, because the trigger data
 * is actually stored in the metadata field table.
 */
public class CollabTrigger {
	/**
	 * The metadata string stored under the trigger's title holds the executable and each argument
	 * on separate lines.
	 */
	public CollabTrigger( final MetaDataDescription desc ) {
		title = desc.getTitle();
		sequenceNumber = desc.getSequenceNumber();
		description = desc.getDescription();

		MetaDataObject metaData = MetaDataObject.createFromFields( desc.getEngine(), Collections.singletonList( desc ), null );
		final String s = metaData.getString( title, "" );
		// StringUtils.split treats adjacent newlines as one separator, so blank stored lines do
		// not survive a save and reload. An empty or missing value ends up as a single empty
		// executable.
		arguments = StringUtils.split(s,'\n');

		// hold on to a non-empty list always (makes the code simpler)
		if( arguments == null || arguments.length == 0 )
			arguments = new String[]{ "" };
	}

	/**
	 * Writes the arguments back joined with newlines, the inverse of the loading constructor.
	 * Returns false, writing nothing, if no registration exists for the title.
	 */
	public boolean save( final Engine engine ) {
		final List<MetaDataDescription> hits = engine.metaDataDescriptionsFind( 1, TRIGGER_METADATA_CATEGORY, title );
		if( !hits.isEmpty() ) {
			// Duplicate registrations are only logged. The first hit is the one updated.
			if( hits.size() > 1 )
				log.error( "error: " + hits.size() + " metadata entries found for trigger " + title );

			MetaDataObject metaData = MetaDataObject.createFromFields( engine, Collections.singletonList( hits.get(0) ), null );
			metaData.setString( title, StringUtils.join( arguments, '\n' ) );
			return true;
		} else {
			log.error( "error: no trigger metadata for " + title );
			return false;
		}
	}

	/**
	 * Constructs the trigger from the given commandline arguments.  Note that
	 * the input string is split according to the double-quote rule, so it is
	 * sufficient to wrap arguments with space in them with double-quotes, and no
	 * escaping is needed.
	 */
	public CollabTrigger( final String exe, final String args ) {
		// Built this way, the trigger has no title or description and sequence number 0.
		// getTrigger then logs it as unrecognized.
		arguments = CollabTrigger.parseArguments( exe, args );
	}

	public boolean isEmpty() { return getExecutable().length() == 0; }

	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public int getSequenceNumber() { return sequenceNumber; }

	/**
	 * Always present, because every constructor and setter leaves at least one element.
	 */
	public String getExecutable() { return arguments[0]; }

	public void setExecutable( final String exe ) { arguments[0] = exe; }

	/**
	 * Rejoins the elements after the executable with single spaces, e.g. [run.sh, a, "b c"] gives
	 * a "b c".
	 */
	public String getArguments() {
		if( arguments.length < 2 )
			return "";
		else {
			StringBuilder args = new StringBuilder( arguments[1] );
			for( int i = 2; i < arguments.length; ++i ) {
				args.append(" " + arguments[i]);
			}
			return args.toString();
		}
	}

	/**
	 * Replaces every argument but keeps the current executable.
	 */
	public void setArguments( final String args ) {
		arguments = parseArguments( getExecutable(), args );
	}

	/**
	 * Double quotes are stripped from both ends of every element, executable included, before the
	 * elements reach CommandLineTrigger.
	 */
	public String[] getRawParameters() {
		String[] rawParameters = new String[arguments.length];
		rawParameters[0] = arguments[0];
		for( int i = 0; i < arguments.length; ++i ) {
			rawParameters[i] = StringUtils.strip( arguments[i], "\"" );  // strip off quotes
		}

		return rawParameters;
	}

	/**
	 * Splits the argument string into tokens and puts the executable in front
	 * as the first element.
	 */
	public static String[] parseArguments( final String exe, final String args ) {
		// Only args is tokenized. The executable is prepended untouched, so it may contain spaces
		// without quoting.
		ArrayList<String> list = Strings.listStringTokens(args,true);
		list.add( 0, exe );
		return (String[]) list.toArray( new String[list.size()] );
	}

	public TriggerWrapper getTrigger() {
		final TriggerWrapper trigger = new TriggerWrapper( new CommandLineTrigger( getRawParameters() ) );
		trigger.setDoAll( false );
		// Sequence numbers 1 to 6 follow TRIGGER_NAMES order, as assigned in loadSystemTriggers.
		// Reordering either one changes which event a stored trigger fires on.
		switch( sequenceNumber ) {
		case 1 : trigger.setDoReviewCreated( true ); break;
		case 2 : trigger.setDoReviewPhaseChanged( true ); break;
		case 3 : trigger.setDoAddedFiles( true ); break;
		case 4 : trigger.setDoNotificationSent( true ); break;
		case 5 : trigger.setDoDefectActivity( true ); break;
		case 6 : trigger.setDoUserCreated( true ); break;
		// Any other number, such as 0, leaves the wrapper with no event enabled here.
		default : 
			log.error( "unrecognized trigger index encountered" );
		}

		return trigger;
	}

	public static CollabTrigger[] loadSystemTriggers( final Engine engine ) {
		final ArrayList<CollabTrigger> list = new ArrayList<CollabTrigger>();
		List<MetaDataDescription> triggers = engine.metaDataDescriptionsForCategory( TRIGGER_METADATA_CATEGORY );
		// Any count other than exactly one registration per name causes the missing ones to be
		// created and the list to be reread.
		if( triggers.size() != TRIGGER_NAMES.length ) {
			log.info( triggers.size() + " triggers found - creating missing system triggers" );

			// the trigger list is inconsistent, so create any missing system trigger registrations
			for( int i = 0; i < TRIGGER_NAMES.length; ++i ) {
				boolean exists = false;
				for( Iterator it = triggers.iterator(); it.hasNext(); )
					if( TRIGGER_NAMES[i].equals( ((MetaDataDescription) it.next()).getTitle() ) )
						exists = true;
				if( exists )
					continue;
				// This is the sequence number getTrigger switches on, so index 0 becomes event 1.
				final int ordinal = i + 1;  // 0 is unused
				engine.metaDataDescriptionCreate( TRIGGER_METADATA_CATEGORY, TRIGGER_NAMES[i], TRIGGER_DESCRIPTIONS[i], ordinal, MetaDataDescription.Type.STRINGBIG, null );
			}
			triggers = engine.metaDataDescriptionsForCategory( TRIGGER_METADATA_CATEGORY );
		}

		for( Iterator it = triggers.iterator(); it.hasNext(); )
			list.add( new CollabTrigger( (MetaDataDescription) it.next() ) );

		return (CollabTrigger[]) list.toArray( new CollabTrigger[list.size()] );
	}

	private static final Log log = LogFactory.getLog( CollabTrigger.class );

	private static final String TRIGGER_METADATA_CATEGORY = "AdminTriggerFields";
	/**
	 * TRIGGER_NAMES and TRIGGER_DESCRIPTIONS are read by the same index, so they must keep the
	 * same length and order.
	 */
	private static final String TRIGGER_NAMES[] = { "Review Created", "Review Phase Changed", "Added Files", "Notifications Sent", "Defect Activity", "User Created" };
	private static final String TRIGGER_DESCRIPTIONS[] = { "Review created.  No files or participants yet.", "Review phase changed, e.g. Planning -> Inspection or Inspection -> Cancelled.", "Files and/or changelists attached to a review.", "A notification (email, RSS, etc.) was sent to someone.", "A defect was added, modified, or marked open/fixed.  Use the defect unique ID to determine the difference.", "A new user was created.  This runs whether or not the creation was automated or manual." };

	/**
	 * The arguments are the entire trigger string with the arguments broken up.  The first element in the array is the executable name.
	 */
	private String arguments[];

	/**
	 * The metadata title, indicating the name of the trigger.
	 */
	private String title;

	/**
	 * Sequence number of the trigger, which selects the event it runs on.
	 */
	private int sequenceNumber;

	/**
	 * A user-readable description of the trigger.
	 */
	private String description;
	
}
