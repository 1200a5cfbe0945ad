/*
 * Lists the comparison modes a diff viewer offers, each with a numeric value, a short name and a
 * description, and implements GWT's IsSerializable so it can travel over GWT RPC. fromValue turns
 * a stored number back into a mode. getUsableGUIOrder gives the order in which modes are listed,
 * which differs from declaration order.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public enum DiffViewerDisplayMode implements IsSerializable {
	MOST_RECENT( 0, "Latest Commit", "Most recent changes compared with the previous revision"),
	ALL( 1, "All Changes", "Compares the current revision of a file against its base revision"),
	LATEST_ACCEPTED ( 2, "Last Accepted", "Most recent changes compared with the last accepted revision" ),
	FIRST_UPLOADED_LAST_UPLOADED( 3, "First vs Last", "All changes made sorted by date-time stamp" ),
	ONLY_CURRENT_BRANCH_CHANGES( 4, "Branch only", "Current vs. Base - excluding merge commit changes" ),
	COMMITS( 5, "Commits", "Changes made by the selected commit");
	
	private int value;
	private String description;
	/**
	 * Separate from Enum.name(): getName returns this label, such as "Latest Commit" for
	 * MOST_RECENT.
	 */
	private String name;
	DiffViewerDisplayMode( int value, String name, String description ) {
		this.value = value;
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getValue(){
		return value;
	}
	
	/**
	 * Linear scan; an unmatched value returns defaultValue, so fromValue(9, ALL) gives ALL.
	 */
	public static DiffViewerDisplayMode fromValue( int value, DiffViewerDisplayMode defaultValue ){
		DiffViewerDisplayMode result = defaultValue;
		DiffViewerDisplayMode[] possibles = values();
		for ( DiffViewerDisplayMode current : possibles ) {
			if ( current.getValue() == value ) {
				result = current;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Builds a new mutable list on every call, starting with ALL rather than MOST_RECENT.
	 */
	public static List<DiffViewerDisplayMode> getUsableGUIOrder() {
		List<DiffViewerDisplayMode> result = new ArrayList<DiffViewerDisplayMode>();
		result.add( DiffViewerDisplayMode.ALL );
		result.add( DiffViewerDisplayMode.FIRST_UPLOADED_LAST_UPLOADED );
		result.add( DiffViewerDisplayMode.ONLY_CURRENT_BRANCH_CHANGES );
		result.add( DiffViewerDisplayMode.MOST_RECENT );
		result.add( DiffViewerDisplayMode.LATEST_ACCEPTED );
		result.add( DiffViewerDisplayMode.COMMITS );
		
		return result;
	}
}
