/*
 * Visitor contract with one callback for each kind of custom field. Each callback receives the
 * field's MetaDataDescription and a MetaDataObject, and every implementation must handle all eight
 * kinds.
 */
package com.welvitro.ccollab.datamodel;

public interface IMetaDataVisitor
{
	public void visitStringCustomField( MetaDataDescription description, MetaDataObject metaDataObject );

	public void visitBigStringCustomField( MetaDataDescription description, MetaDataObject metaDataObject );

	public void visitSelectionCustomField( MetaDataDescription description, MetaDataObject metaDataObject );

	public void visitMultiSelectionCustomField( MetaDataDescription description, MetaDataObject metaDataObject );

	public void visitDateCustomField( MetaDataDescription description, MetaDataObject metaDataObject );

	public void visitIntegerCustomField( MetaDataDescription description, MetaDataObject metaDataObject );

	public void visitCharacterCustomField( MetaDataDescription description, MetaDataObject metaDataObject );

	/**
	 * Adding a field kind means adding a method here, and every existing implementer must then add
	 * it too.
	 */
	public void visitTreeSelectionCustomField( MetaDataDescription description, MetaDataObject metaDataObject );
	
}
