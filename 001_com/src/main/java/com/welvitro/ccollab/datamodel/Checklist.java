/*
 * Wraps a checklist record with accessors for title, description and an enabled flag stored as
 * Y/N, and reaches the engine's metadata-description store for checklist custom fields. The static
 * createSystemMetaData registers those descriptions, and instances read or replace them through
 * the metadata object fetched under CHECKLIST_CUSTOM_FIELDS.
 */
package com.welvitro.ccollab.datamodel;

import java.util.List;

public class Checklist extends EngineObjectBase<Checklist, ChecklistData>
{
	private Engine engine;

	public static final String ADMIN_CHECKLIST_CUSTOM_FIELDS = "AdminChecklistFields";
	public static final String CHECKLIST_CUSTOM_FIELDS = "ChecklistCustomFields";
	public static final String CHECKLIST_FIELDS = "ChecklistFields";

	public Checklist( Engine engine, ChecklistData data )
	{
		super( engine, data );
		this.engine = engine;
	}

	/**
	 * Field initializers run after super() returns but before the constructor assigns this.engine,
	 * so this lookup cannot use this class's engine field.
	 */
	private MetaDataObject metaDataChecklistCustomField = getMetaData( CHECKLIST_CUSTOM_FIELDS );

	public String getTitle()
	{
		return data.title;
	}

	public void setTitle( String title )
	{
		data.title = title;
	}

	public boolean isEnabled()
	{
		return ( Engine.CHAR_Y.equals( data.enabled ) ) ? true : false;
	}

	public void setEnabled( boolean enable )
	{
		data.enabled = ( enable )? Engine.CHAR_Y:Engine.CHAR_N;
	}

	public String getDescription()
	{
		return data.description;
	}

	public void setDescription( String description )
	{
		data.description = description;
	}

	public void setMetaDataFieldDescriptions( List<MetaDataDescription> metaDataDescriptions )
	{
		engine.setMetaDataFieldDescriptions( metaDataDescriptions, metaDataChecklistCustomField, CHECKLIST_FIELDS );
	}

	public List<MetaDataDescription> getMetaDataFieldDescriptions( boolean onlyActive )
	{
		return engine.getMetaDataFieldDescriptions( CHECKLIST_FIELDS, onlyActive, metaDataChecklistCustomField );
	}

	/**
	 * Registers an INTEGER_SET description under the same two keys that the getter and setter
	 * above pass to the engine.
	 */
	static void createSystemMetaData( Engine engine )
	{
		engine.metaDataDescriptionCreate( CHECKLIST_CUSTOM_FIELDS, CHECKLIST_FIELDS,
				MetaDataDescription.Type.INTEGER_SET, Checklist.class );
	}
}
