/*
 * Wraps a GroupDescriptionData record and exposes a user group's fields, converting the stored
 * single-character flags to and from booleans. GroupType turns the stored type character into an
 * enum value through a map built once when the enum is loaded. Deleting a group runs deleteParts,
 * which asks the engine to unlink the group from its parent groups, child groups and users, then
 * calls a stored procedure. getWhyCanNotDelete reports the reviews that still use the group. The
 * IDropDownItem methods supply the title, description and numeric id for selection lists.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.util.commons.ArrayUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.comparators.ComparableComparator;
import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.lang.StringUtils;

/**
 * Every User must belong to any number of Groups.
 * This class defines those groups.
 */
public class GroupDescription extends EngineObjectBase<GroupDescription,GroupDescriptionData> implements IDropDownItem
{
	public static final GroupDescription[] EMPTY_ARRAY = new GroupDescription[0];

	public static final String DEFAULT_GROUP_TITLE = "Untitled Group";

	/**
	 * Orders groups by String.compareTo on their titles, so the order is case-sensitive and a null
	 * title throws NullPointerException. Equal titles are passed to ComparableComparator, which
	 * falls back on the groups' own compareTo.
	 */
	public static final Comparator<GroupDescription> ALPHA_BY_TITLE = new ComparatorChain(
			Arrays.asList( new Comparator[] { new Comparator<GroupDescription>() {
				@Override
				public int compare(GroupDescription group1, GroupDescription group2) {
					return group1.getTitle().compareTo(group2.getTitle());
				}
			}, ComparableComparator.getInstance() } ) );

	/**
	 * The "type" of Group identifies it as an Administrator, Sync or All Users group.
	 */
	public static enum GroupType
	{
		ADMIN('A', false),	// Administrators
		SYNC('S', false),	// Sync groups
		ALL_USERS('E', true);	// All Users
		
		// Properties
		private final char code;
		private final boolean builtIn;
		
		// Cache
        private static final Map<Character, GroupType> typesByCode = new HashMap<Character, GroupType>();
        /**
         * Class loading fails if two constants share a code. For example, giving SYNC the code 'A'
         * would make the second put collide with ADMIN and throw.
         */
        static
        {
            for(final GroupType type : values())
            {
                if(typesByCode.containsKey(type.code)){ throw new RuntimeException( "Each group type must have a unique type code" ); }
                typesByCode.put(type.code, type);
            }
        }
		
		private GroupType(final char code, final boolean builtIn)
		{
			this.code = code;
			this.builtIn = builtIn;
		}
		
		public char getCode()
		{
			return code;
		}
		
		public boolean isBuiltIn()
		{
			return builtIn;
		}
		
        /**
         * Returns null for a code that belongs to no constant, for example 'X'.
         */
        public static GroupType fromCode(final char code)
        {
            return typesByCode.get(code);
        }
	}
	
	public GroupDescription(final Engine engine, final GroupDescriptionData data) {
		super( engine, data );
	}

	public String getGuid() {
		return data.guid;
	}
	
	public GroupType getType()
	{
		// Null when the stored character matches no GroupType.
		return GroupType.fromCode(data.type);
	}

	public String getTitle() {
		return data.title;
	}

	public void setTitle( final String title ) {
		// A null or blank title is ignored and the previous title is kept, so setTitle("  ")
		// changes nothing.
		if( StringUtils.isNotBlank( title ) )
			data.title = title;
	}

	public String getDescription() {
		return data.description;
	}

	public void setDescription( final String description ) {
		// Null is stored as an empty string.
		data.description = StringUtils.defaultString( description );
	}

	public boolean isReportingOnly() {
		// Any stored value other than CHAR_Y, including null, reads as false.
		return Engine.CHAR_Y.equals( data.reportingOnly );
	}

	public void setReportingOnly( final boolean reportingOnly ) {
		data.reportingOnly = reportingOnly ? Engine.CHAR_Y : Engine.CHAR_N;
	}

	public boolean isActive() {
		return Engine.CHAR_Y.equals( data.active );
	}

	public void setActive( final boolean active ) {
		data.active = active ? Engine.CHAR_Y : Engine.CHAR_N;
	}

	public String getWhyCanNotDelete() {
		//do not allow to delete group if it is used to assign resource to a Review
		final Engine engine = getEngine();
		// Looks up the reviews that use this group to assign resources.
		final Review[] reviews = engine.reviewsFind( 50, null, null, null, null, null, this );
		if( ArrayUtils.isEmpty( reviews ) ) {
			// A null result means no review blocks deletion.
			return null;
		}

		final StringBuilder builder = new StringBuilder();
		// With two reviews and title X this yields "Group 'X' is associated with 2 Reviews:"
		// followed by one display line per review.
		builder.append( "Group " ).append( '\'' ).append( getTitle() ).append( '\'' ).append( " is associated with " )
				.append( reviews.length ).append( (reviews.length == 1 ? " Review" : " Reviews") ).append( ":\n" );
		for( Review review : reviews ) {
			builder.append( review.getDisplayText( true ) ).append( "\n" );
		}

		return builder.toString();
	}
	
	/**
	 * Runs the base cleanup first, then removes the group from every parent group and removes each
	 * child group and user from it, so no membership row is left pointing at the deleted group.
	 */
	protected void deleteParts()
	{
		super.deleteParts();
		
		final Engine engine = getEngine();
		
		for( GroupDescription parent : engine.groupsByChildGroup( this ) ) {
			engine.groupMemberRemove( parent, this );
		}
		for( GroupDescription child : engine.groupsByParentGroup( this ) ) {
			engine.groupMemberRemove( this, child );
		}

		for( User user : engine.usersByGroup( this ) ) {
			engine.groupMemberRemove( this, user );
		}

		// Passes the group's own id as both arguments.
		engine.getImplData().getStoredProcedures().removeGroupAncestry(getId(), getId());
	}

	@Override
	public String toString() {
		return super.toString() + "(" + getTitle() + ")";
	}

	@Override
	public String getDisplayName() {
		return getTitle();
	}

	@Override
	public String getHelpText() {
		return getDescription();
	}

	@Override
	public String getValue() {
		// The value is the id as a decimal string, for example 42 becomes "42".
		return Integer.toString( getId() );
	}
}
