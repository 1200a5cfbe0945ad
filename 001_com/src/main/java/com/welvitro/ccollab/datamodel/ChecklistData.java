/*
 * Stores a checklist's title, description and Y/N enabled flag, and declares validation and
 * HTML-escaping rules for them.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChecklistData extends DataObjectBase <Checklist, ChecklistData>
{
	public String title = "";
	public Character enabled = Engine.CHAR_Y;
	public String description = "";

	public void initialize( String title, String description )
	{
		this.title = title;
		this.description = description;
	}

	@Override
	public void getValidators( Map<String, DataValidator> validators )
	{
		super.getValidators( validators );
		// Title needs 1 to 255 characters, description may be empty, and enabled must be exactly
		// one character; all three carry setSince(812).
		validators.put( "title", new DataValidator( 1, 255 ).setSince( 812 ) );
		validators.put( "description", new DataValidator( 0, 255 ).setSince( 812 ) );
		validators.put( "enabled", new DataValidator( 1, 1 ).setSince( 812 ) );
	}

	@Override
	protected Set<String> getFieldsForHTMLEscaping()
	{
		// Only title and description are escaped; the flag is not.
		return new HashSet<String>( Arrays.asList( "title", "description" ) );
	}
}
