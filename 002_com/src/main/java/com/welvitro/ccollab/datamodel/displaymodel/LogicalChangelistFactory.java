/*
 * Groups date-sorted changelists into logical changelists according to a consolidation method.
 * createLogicalChangelists sorts the list, lets the method pick a grouping routine on a
 * ChangelistGroupsFactory visitor, and turns each group into a LogicalChangelist through
 * createLogicalChangelist. Group membership is decided by comparing a changelist with the group's
 * first element, by SCM equality or else by equal non-null SCM configs. Every logical changelist
 * collects all authors and the latest date; descriptions and formatted change ids come from all
 * members when consolidated, otherwise from the newest member only.
 */
package com.welvitro.ccollab.datamodel.displaymodel;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.util.SmartBearUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Detects logical changelists
 */
public class LogicalChangelistFactory
{
	// MUST BE ORDERED IN CHRONOLOGIC ORDER
	public LinkedHashSet<LogicalChangelist> createLogicalChangelists( ScmConsolidationMethod consolidationMethod, List<Changelist> changelists )
	{
		// Sorts the caller's list in place, so the caller sees it reordered; every grouping
		// routine relies on this date order.
		Collections.sort( changelists, Changelist.BY_DATE ); 
		LinkedHashSet<LogicalChangelist> result = new LinkedHashSet<LogicalChangelist>( 30 );
		
		ChangelistGroupsFactory factory =  new ChangelistGroupsFactory( changelists );
		final LinkedHashSet<ArrayList<Changelist>> changelistGroups = consolidationMethod.accept( factory );
		// Only CONSOLIDATE_NONE yields non-consolidated logical changelists; the groups keep the
		// visitor's order, which follows the date order of the changelists.
		for ( ArrayList<Changelist> changelistGroup : changelistGroups )
			result.add( createLogicalChangelist( consolidationMethod != ScmConsolidationMethod.CONSOLIDATE_NONE, changelistGroup ) );

		return result;
	}
	
	/**
	 * Holds the already sorted list and builds one set of groups per consolidation method; each
	 * group is a list whose first element decides which later changelists may join it.
	 */
	static class ChangelistGroupsFactory implements ScmConsolidationMethod.IScmConsolidationMethodVisitor<LinkedHashSet<ArrayList<Changelist>>>{
		private final List<Changelist> changelists;

		ChangelistGroupsFactory( List<Changelist> changelists ) {
			super();
			this.changelists = changelists;
		}

		@Override
		public LinkedHashSet<ArrayList<Changelist>> visitAll(){
			final LinkedHashSet<ArrayList<Changelist>> changelistGroups = new LinkedHashSet<ArrayList<Changelist>>( 30 );
			for( Changelist c : changelists )
			{
				boolean groupFound = false;
				for ( ArrayList<Changelist> group : changelistGroups )
				{
					// A changelist joins the first matching group only, so at most one group
					// exists per SCM or SCM config.
					if ( isSameScmOrScmConfig( group.get( 0 ), c ) )
					{
						group.add( c );
						groupFound = true;
						break;
					}
				}
				if ( !groupFound )
				{
					final ArrayList<Changelist> group = new ArrayList<Changelist>( 30 );
					group.add( c );
					changelistGroups.add( group );
				}
			}
			return changelistGroups;
		}

		@Override
		public LinkedHashSet<ArrayList<Changelist>> visitNonAtomic(){
			final LinkedHashSet<ArrayList<Changelist>> changelistGroups = new LinkedHashSet<ArrayList<Changelist>>( 30 );
			for( Changelist c : changelists )
			{
				boolean groupFound = false;
				for ( ArrayList<Changelist> group : changelistGroups )
				{
					// An atomic changelist never joins a group and a group started by one accepts
					// nothing, so each atomic changelist stays alone.
					if ( isSameScmOrScmConfig( group.get( 0 ), c ) && !group.get( 0 ).isAtomic() && !c.isAtomic() )
					{
						group.add( c );
						groupFound = true;
						break;
					}
				}
				if ( !groupFound )
				{
					final ArrayList<Changelist> group = new ArrayList<Changelist>( 30 );
					group.add( c );
					changelistGroups.add( group );
				}
			}
			return changelistGroups;
		}

		// each changelist gets its own group, which also collects the changelists
		// of the same SCM that precede it in the sorted list
		@Override
		public LinkedHashSet<ArrayList<Changelist>> visitNone(){
			final ArrayList<ArrayList<Changelist>> changelistGroups = new ArrayList<ArrayList<Changelist>>( 30 );
			// Walks newest first. For sorted A1, B1, A2 (A and B being SCMs): A2 makes [A2]; B1
			// makes [B1]; A1 is appended to [A2] and makes [A1]. Reversing gives [A1], [B1], [A2,
			// A1].
			for ( Changelist c : Lists.reverse( changelists ) )
			{
				final ArrayList<Changelist> group = new ArrayList<Changelist>( 30 );
				for ( ArrayList<Changelist> existingGroup : changelistGroups )
				{
					if ( isSameScmOrScmConfig( existingGroup.get( 0 ), c ) )
						existingGroup.add( c );
				}
				group.add( c );
				changelistGroups.add( group );
			}
			return new LinkedHashSet<ArrayList<Changelist>>( Lists.reverse( changelistGroups ) );
		}

		private static boolean isSameScmOrScmConfig( Changelist c1, Changelist c2 )
		{
			Scm scm1 = c1.getScm();
			Scm scm2 = c2.getScm();
			// Equal SCMs match directly; the configs are only consulted when the SCMs differ.
			if ( scm1.equals( scm2 ) )
				return true;
			ScmConfig config1 = scm1.getScmConfig();
			ScmConfig config2 = scm2.getScmConfig();
			if ( config1 != null && config2 != null )
				return config1.equals( config2 );
			// can't reliably determine if changelists are from the same SCM -> assume not
			return false;
		}

	}

	/**
	 * Create a logical changelist using multiple Changelists.
	 * The provided changelists must be for the same SCM.
	 * @param consolidated If true, all changelists contribute descriptions and change ids;
	 *                     otherwise only the last changelist of the sorted group does.
	 */
	public LogicalChangelist createLogicalChangelist(boolean consolidated, List<Changelist> group){
		if ( SmartBearUtils.isEmpty( group ) )
			throw new IllegalArgumentException( "Must have at least one changelist" );

		// The SCM is taken from the first element before sorting, and setChangeId formats every id
		// with the SCM of the first element after sorting.
		Scm scm = group.get( 0 ).getScm();

		// Sorts the given list in place, so the last element is the newest one that
		// non-consolidated mode draws on.
		Collections.sort( group, Changelist.BY_DATE );

		LogicalChangelist result = new LogicalChangelist( scm, group, consolidated );

		String description = null;
		for ( Changelist changelist : group )
		{
			result.addAuthor( changelist.getAuthor() );
			// In non-consolidated mode each pass overwrites description, leaving the newest
			// changelist's comment, which is added only if it is not null.
			if(consolidated)
				result.addDescription( changelist.getComment() );
			else
				description = changelist.getComment();
			result.setDateIfLater( changelist.getDate() );
		}
		
		setChangeId(consolidated, group, result);
		
		//for non-consolidated mode show only the description of the last changelist in the group
		if( null != description )
			result.addDescription( description );

		return result;
	}

	private void setChangeId(boolean consolidated, List<Changelist> group, LogicalChangelist result){
		Scm scm = group.get( 0 ).getScm();
		if(consolidated)
			for ( Changelist changelist : group )
				result.addChangeId( getChangeIdFromChangelist( changelist, scm ) );
		else {
			// For the visitNone group [A1, A2] this picks A2, so each logical changelist shows the
			// id of its own newest changelist.
			int lastChangelistIndex = group.size() - 1;
			result.addChangeId( getChangeIdFromChangelist( group.get( lastChangelistIndex ), scm ) );
		}
	}
	
	private String getChangeIdFromChangelist(Changelist changelist, Scm scm){
		String scmId = changelist.getScmIdentifier();
		// A null or empty identifier becomes an empty string rather than being passed to the SCM
		// system's formatter.
		if ( StringUtils.isNotEmpty( scmId ) )
			scmId = scm.getScmSystem().formatChangelist( scmId );
		else
			scmId = ""; //NON-NLS-1$
		return scmId;
	}

}
