/*
 * Gives named access to a track's parsed header values and to its changes section, both taken from
 * a CmvcOutput built by parseTrackCommand.
 */
package com.welvitro.scm.impl.cmvc;

import com.welvitro.util.ColumnedFields;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

class CmvcTrackInternal
{
	private HashMap<String, String> trackInfo;
	private ColumnedFields changeInfo;

	protected CmvcTrackInternal( CmvcOutput output )
	{
		trackInfo = output.keywordValues;
		changeInfo = output.getNamedSection( "changes" );
	}

	protected String getProperty( String key )
	{
		return trackInfo.get( key );
	}

	protected String getName()
	{
		return getProperty( "name" );
	}

	protected String getReleaseName()
	{
		return getProperty( "releaseName" );
	}

	protected String getAbstract()
	{
		return getProperty( "abstract" );
	}

	/**
	 * Parses the stored addDate text anew on each call.
	 */
	protected Date getCreatedDate()
	{
		return CmvcOutput.parseDateTime( getProperty( "addDate" ) );
	}

	protected String getOwner()
	{
		return getProperty( "userLogin" );
	}

	protected CmvcOutput.ChangeInfo[] getChanges()
	{
		// A track without a changes section yields an empty array, so callers can loop without a
		// null check; otherwise there is one ChangeInfo per record, in record order.
		if( changeInfo == null )
			return new CmvcOutput.ChangeInfo[0];

		List<HashMap<String, String>> records = changeInfo.getRecords();
		CmvcOutput.ChangeInfo[] changes = new CmvcOutput.ChangeInfo[records.size()];

		int i = 0;
		for( HashMap<String, String> map : records )
		{
			changes[i++] = new CmvcOutput.ChangeInfo( map );
		}

		return changes;
	}
}
