/*
 * Trigger request naming a change by string id, SCM name and connection parameters, together with
 * its description text, a prefix and a template.
 */
package com.welvitro.jsonrpc.triggers;

import java.util.List;

public interface TriggerFindReviewsByIdRequest extends TriggerBaseRequest
{
	/**
	 * Here the change list id is a String, whereas the SVN request uses an Integer.
	 */
	String getChangeListId();

	void setChangeListId( String changeListId );

	String getScmName();

	void setScmName( String scmName );

	List<String> getConnectionParams();

	void setConnectionParams( List<String> connectionParams );

	String getChangeDescription();

	void setChangeDescription( String changeDescription );

	String getDescriptionPrefix();

	void setDescriptionPrefix( String startString );

	String getDescriptionTemplate();

	void setDescriptionTemplate( String template );
}
