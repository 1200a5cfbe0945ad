/*
 * Declares one callback for each engine data class, covering records such as reviews, users,
 * groups, metadata values, highlighting schemas and UI themes. Each callback receives the Class
 * object of that data type. An implementation can therefore run different logic for each kind of
 * stored record without testing the class itself, and every implementation must handle all of
 * these kinds.
 */
package com.welvitro.ccollab.datamodel;

/**
 * Data class visitor interface.
 */
public interface IEngineDataClassVisitor {
    void visitActivity(Class dataClass);

    void visitAppState(Class dataClass);

    void visitAssignment(Class dataClass);

    void visitChangelist(Class dataClass);

    void visitChecklist(Class dataClass);

    void visitChecklistItem(Class dataClass);

    void visitComment(Class dataClass);

    void visitConversation(Class dataClass);

    void visitDefect(Class dataClass);

    void visitDiffEl(Class dataClass);

    void visitDiffPair(Class dataClass);

    void visitExternalLink(Class dataClass);

    void visitFileMetrics(Class dataClass);

    void visitFunFact(Class dataClass);

    void visitHighlighting(Class dataClass);

    void visitGitHubRelation(Class dataClass);

    void visitGroupDescription(Class dataClass);

    void visitGroupGroups(Class dataClass);

    void visitGroupAncestry(Class dataClass);

    void visitGroupTemplates(Class dataClass);

    void visitGroupUsers(Class dataClass);

    void visitGroupAdmins(Class dataClass);

    void visitJiraAssignment(Class dataClass);

    void visitJoinReviewChangelist(Class dataClass);

    void visitLabeledLocation(Class dataClass);

    void visitLexemePattern(Class dataClass);

    void visitLicenseCountReached(Class dataClass);

    /**
     * Unlike most callbacks, which take a raw Class, this one is typed to LoginTicketData, so a
     * caller must pass exactly that class or a wildcard-compatible one.
     */
    void visitLoginTicket(Class<LoginTicketData> dataClass);

    void visitMetaDataDescription(Class dataClass);

    void visitMetaDataSelectItem(Class dataClass);

    /**
     * This callback and the character variant are typed to their specific metadata value data
     * classes, while the integer, big string and date variants take a raw Class.
     */
    void visitMetaDataValueString(Class<MetaDataValueStringData> dataClass);

    void visitMetaDataValueCharacter(Class<MetaDataValueCharacterData> dataClass);

    void visitMetaDataValueInteger(Class dataClass);

    void visitMetaDataValueStringBig(Class dataClass);

    void visitMetaDataValueDate(Class dataClass);

    void visitNotification(Class dataClass);

    void visitNotificationTemplate(Class dataClass);

    void visitPageCoordinate(Class dataClass);

    void visitSpreadsheetCell(Class dataClass);

    void visitRemoteUserMapping(Class dataClass);

    void visitReportCategory(Class dataClass);

    void visitReportFilter(Class dataClass);

    void visitReportTemplate(Class dataClass);

    void visitReview(Class dataClass);

    void visitReviewChecklistItem(Class dataClass);

    void visitReviewChecklistEvent(Class dataClass);

    void visitReviewEvent(Class dataClass);

    void visitReviewTemplate(Class dataClass);

    void visitReviewTemplateChecklists(Class dataClass);

    void visitReviewChecklists(Class dataClass);

    void visitRemoteSystemReviewTemplateRelation(Class dataClass);

    void visitRole(Class dataClass);

    void visitScm(Class dataClass);

    void visitScmConfig(Class dataClass);

    void visitSubscription(Class dataClass);

    void visitTodo(Class dataClass);

    void visitUser(Class dataClass);

    void visitUserVersionAction(Class dataClass);

    void visitRemoteSystem(Class dataClass);

    void visitVersion(Class dataClass);

    void visitWebUITheme(Class dataClass);

    void visitWebUIThemePart(Class dataClass);

    void visitWebUIThemePartInfo(Class dataClass);
}
