/*
 * Visitor over the engine's persistent data classes. An implementation supplies one callback per
 * class kind, from activities and assignments through reviews, users and versions, and each
 * callback receives the Class object of the class being visited. Adding a data class means adding
 * a method here, which every implementation must then provide.
 */
package com.welvitro.ccollab.datamodel;

public interface IEngineDataClassVisitor
{
	void visitActivity( Class _id );
	void visitAppState( Class _id );
	void visitAssignment( Class _id );
	void visitChangelist( Class _id );
	void visitComment( Class _id );
	void visitDefect( Class _id );
	void visitDiffEl( Class _id );
	void visitDiffPair( Class _id );
	void visitExternalLink( Class _id );
	void visitFileMetrics( Class _id );
	void visitFunFact( Class _id );
	void visitGroupDescription( Class _id );
	void visitGroupGroups( Class _id );
	void visitGroupAncestry( Class _id );
	void visitGroupUsers( Class _id );
	void visitGroupAdmins( Class _id );
	void visitIssue( Class _id );
	void visitJoinReviewChangelist( Class _id );
	void visitLabeledLocation( Class _id );
	/**
	 * This callback and the string and character meta data value ones take a typed Class, so the
	 * argument can be used as that class without an unchecked cast.
	 */
	void visitLoginTicket( Class<LoginTicketData> _id );
	void visitMetaDataDescription( Class _id );
	void visitMetaDataSelectItem( Class _id );
	void visitMetaDataValueString( Class<MetaDataValueStringData> _id );
	void visitMetaDataValueCharacter( Class<MetaDataValueCharacterData> _id );
	void visitMetaDataValueInteger( Class _id );
	void visitMetaDataValueStringBig( Class _id );
	void visitMetaDataValueDate( Class _id );
	void visitNotification( Class _id );
	void visitNotificationTemplate( Class _id );
	void visitPageCoordinate( Class _id );
	void visitReportCategory( Class _id );
	void visitReportFilter( Class _id );
	void visitReportTemplate( Class _id );
	void visitReview( Class _id );
	void visitReviewEvent( Class _id );
	void visitReviewTemplate( Class _id );
	void visitRole( Class _id );
	void visitScm( Class _id );
	void visitScmConfig( Class _id );
	void visitSubscription( Class _id );
	void visitTodo( Class _id );
	void visitUser( Class _id );
	void visitVersion( Class _id );
}
