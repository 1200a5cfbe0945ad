/*
 * One callback per custom field kind: string, big string, selection, multi-selection, date,
 * integer and character. Each receives the field's MetaDataDescription together with a
 * MetaDataObject.
 */
package com.welvitro.ccollab.datamodel;

public interface IMetaDataVisitor
{
	void visitStringCustomField( MetaDataDescription _id, MetaDataObject _id1 );
	void visitBigStringCustomField( MetaDataDescription _id, MetaDataObject _id1 );
	void visitSelectionCustomField( MetaDataDescription _id, MetaDataObject _id1 );
	void visitMultiSelectionCustomField( MetaDataDescription _id, MetaDataObject _id1 );
	void visitDateCustomField( MetaDataDescription _id, MetaDataObject _id1 );
	void visitIntegerCustomField( MetaDataDescription _id, MetaDataObject _id1 );
	void visitCharacterCustomField( MetaDataDescription _id, MetaDataObject _id1 );
}
