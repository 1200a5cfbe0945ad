/*
 * Represents a user's to-do entry as a Notification whose severity stores an ItemType sort order,
 * so getItemType maps that number back to a type. create builds the NotificationData and derives
 * the title from the type and review. compareTo orders items by review priority, then type, then
 * review, then id.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.util.CompareUtils;

import org.apache.commons.lang.ObjectUtils;

public class ActionItem extends Notification
{
	/**
	 * Each constant holds three values: its severity, whether the user must act, and the title
	 * prefix. The constants are declared in ascending sort order.
	 */
	public enum ItemType implements Comparable<ItemType>
	{
		/**
		 * Its text depends on the review's phase, so it reads item.getReview(). create calls it
		 * only when the review is non-null.
		 */
		REVIEW_COMPLETE( 5, false, "(dynamic)" )
		{
			@Override
			public String getNextActionText( ActionItem item )
			{
				return item.getReview().getPhase().isCancelled() ? "Review cancelled" : "Review completed";
			}
		},
		REVIEW_WAITING_FOR_COMMENT( 10, false, "Waiting for comments" ), REVIEW_WAITING_FOR_REWORK( 11, false, "Waiting for defect rework" ), 
		REVIEW_WAITING_FOR_REVIEWERS(12,false,"Waiting for other reviewers"),
		REVIEW_IN_PLANNING( 100, true, "Finish creating" ), REVIEW_IN_REWORK( 700, true, "Rework defects" ), REVIEW_IN_PROGRESS_RESPOND( 800, true,
				"Respond to comments" ), REVIEW_IN_PROGRESS_ATTACK( 801, true, "Perform" ), USER_NOT_CONFIGURED(950, true , "Fix configuration"),
		UNRECOGNIZED( Integer.MAX_VALUE, false, "Unrecognized Item Type" ),
		;

		private final int sortOrder;
		private final boolean requiresUserAction;
		private final String nextActionText;

		private ItemType( int sortOrder, boolean requiresUserAction, String nextActionText )
		{
			this.sortOrder = sortOrder;
			this.requiresUserAction = requiresUserAction;
			this.nextActionText = nextActionText;
		}

		public int getSortOrder()
		{
			return sortOrder;
		}

		public boolean isUserActionRequired()
		{
			return requiresUserAction;
		}

		public String getNextActionText( ActionItem item )
		{
			return nextActionText;
		}

		@Override
		public String toString()
		{
			return "ItemType:" + sortOrder + ":" + requiresUserAction;
		}
	}

	/**
	 * This is a linear search over every constant. A severity that matches none, such as 0, yields
	 * UNRECOGNIZED rather than null.
	 */
	public static ItemType getItemTypeFromSortOrder( int sortOrder )
	{
		for( ItemType type : ItemType.values() )
			if( type.sortOrder == sortOrder )
				return type;
		
		// Unknown
		return ItemType.UNRECOGNIZED;
	}

	ActionItem( Engine engine, NotificationData data )
	{
		super( engine, data );
	}

	public ItemType getItemType()
	{
		return getItemTypeFromSortOrder( getSeverity() );
	}

	@Override
	public int compareTo( Notification x )
	{
		if( !( x instanceof ActionItem ) )
			return super.compareTo( x );
		ActionItem n = (ActionItem)x;

		Review us = getReview();
		Review them = n.getReview();

		// Use the review priority as the primary ordering. Note that this is in reverse order (high priority comes first in sort)
		long longUs = us == null ? 0 : us.getPriority();
		long longThem = them == null ? 0 : them.getPriority();
		// The arguments are swapped so a priority-5 review sorts before a priority-2 one, and
		// items without a review count as priority 0. The type tie-break below is reversed too.
		// Enum compareTo follows declaration order, which here matches sortOrder, so an 801 item
		// sorts before a 100 one.
		int cmp = CompareUtils.compareLongs( longThem, longUs );
		
		// Fall back to the ItemType's sort order
		if( cmp == 0 )
			cmp = n.getItemType().compareTo( getItemType() );

		// Fall back to the review's default compareTo
		if( cmp == 0 )
			cmp = CompareUtils.compareObjects( us, them );

		// Fall back to the action item ID to ensure uniqueness
		if( cmp == 0 )
			cmp = CompareUtils.compareObjects( getId(), n.getId() );

		return cmp;
	}

	public static ActionItem create( Engine manager, User user, Review review, String title, ItemType type )
	{
		NotificationData data = new NotificationData();
		data.initialize( null, user, review, title, null, "", type.sortOrder );
		data.computeUrl( manager, true );
		// The item must exist before the title is built because getNextActionText receives it.
		ActionItem action = new ActionItem( manager, data );
		if ( review != null )
		{
			// For example, REVIEW_WAITING_FOR_COMMENT gives "(No action required) Waiting for
			// comments: " followed by the review's display text.
			data.title = ( type.isUserActionRequired() ? "" : "(No action required) " ) + type.getNextActionText( action ) + ": " + review.getDisplayText( true );
			if ( review.deadlineLooming() )
				data.textHtml = review.getDisplayText( true, true );
		}
		return action;
	}

	/**
	 * A null argument yields false. Two nulls count as equal for each compared field.
	 */
	public boolean equals( ActionItem actionItem ) {
		return ( actionItem != null ) && (getSeverity() == actionItem.getSeverity() )
				&& ObjectUtils.equals( getCreator() , actionItem.getCreator()) 
				&& ObjectUtils.equals( getReview(), actionItem.getReview() )
				&& ObjectUtils.equals( getTitle(), actionItem.getTitle() )
				&& ObjectUtils.equals( getUser(), actionItem.getUser() );
	}
}
