/*
 * Declares one callback per engine data class, 54 in all, each receiving the Class object for that
 * class. An implementation must provide every method. Code that walks these classes can then treat
 * each one separately, for example to choose how it is cached.
 */
package com.welvitro.ccollab.datamodel;

/**
 * Visitor used to visit the collection of CodeCollabEngine data classes. Implementing this visitor
 * can be done so during ORM data caching operations performed in the client or server, cause
 * classes are visited that need to be specifically cached.
 */
public interface IEngineDataClassVisitor
{
	/**
	 * Most callbacks take a raw Class, so an implementation that needs the concrete type must cast
	 * it or check it at run time.
	 */
	void visitActivity( Class daoClass );
	void visitAppState( Class daoClass );
	void visitAssignment( Class daoClass );
	void visitChangelist( Class daoClass );
    void visitChecklist( Class daoClass );
    void visitChecklistItem( Class daoClass );
	void visitComment( Class daoClass );
	void visitConversation( Class daoClass );
	void visitDefect( Class daoClass );
	void visitDiffEl( Class daoClass );
	void visitDiffPair( Class daoClass );
	void visitExternalLink( Class daoClass );
	void visitFileMetrics( Class daoClass );
	void visitFunFact( Class daoClass );
	void visitGitHubRelation( Class daoClass );
	void visitGroupDescription( Class daoClass );
	void visitGroupGroups( Class daoClass );
	void visitGroupAncestry( Class daoClass );
	void visitGroupUsers( Class daoClass );
	void visitGroupAdmins( Class daoClass );
	void visitJiraAssignment( Class daoClass );
	void visitJoinReviewChangelist( Class daoClass );
	void visitLabeledLocation( Class daoClass );
	void visitLicenseCountReached( Class daoClass );
	/**
	 * This callback and the two meta-data value callbacks below take a parameterized Class, so
	 * implementations must declare the same generic type to override them.
	 */
	void visitLoginTicket( Class<LoginTicketData> daoClass );
	void visitMetaDataDescription( Class daoClass );
	void visitMetaDataSelectItem( Class daoClass );
	void visitMetaDataValueString( Class<MetaDataValueStringData> daoClass );
	void visitMetaDataValueCharacter( Class<MetaDataValueCharacterData> daoClass );
	void visitMetaDataValueInteger( Class daoClass );
	void visitMetaDataValueStringBig( Class daoClass );
	void visitMetaDataValueDate( Class daoClass );
	void visitNotification( Class daoClass );
	void visitNotificationTemplate( Class daoClass );
	void visitPageCoordinate( Class daoClass );
	void visitSpreadsheetCell( Class daoClass );
	void visitRemoteUserMapping( Class daoClass );
	void visitReportCategory( Class daoClass );
	void visitReportFilter( Class daoClass );
	void visitReportTemplate( Class daoClass );
	void visitReview( Class daoClass );
	void visitReviewChecklistItem( Class daoClass );
	void visitReviewChecklistEvent( Class daoClass );
	void visitReviewEvent( Class daoClass );
	void visitReviewTemplate( Class daoClass );
	void visitRole( Class daoClass );
	void visitScm( Class daoClass );
	void visitScmConfig( Class daoClass );
	void visitSubscription( Class daoClass );
	void visitTodo( Class daoClass );
	void visitUser( Class daoClass );
	void visitUserVersionAction( Class daoClass );
	void visitRemoteSystem( Class daoClass );
	void visitVersion( Class daoClass );
}
