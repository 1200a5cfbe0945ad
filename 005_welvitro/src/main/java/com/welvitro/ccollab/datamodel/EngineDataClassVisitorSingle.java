/*
 * Adapter for IEngineDataClassVisitor that routes every per-type visit method to the single
 * abstract visitDataClass. A subclass therefore handles each data class through one method and
 * receives the class unchanged, whichever entity it belongs to.
 */
package com.welvitro.ccollab.datamodel;

public abstract class EngineDataClassVisitorSingle implements IEngineDataClassVisitor 
{
	/**
	 * Receives the data class passed to whichever specific visit method the caller invoked.
	 */
	public abstract void visitDataClass(Class dataClass);
	
	
	/**
	 * Each of these methods only forwards its argument, so a visit method that is not overridden
	 * here must be implemented by the subclass itself.
	 */
	public void visitActivity(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitAssignment(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitChangelist(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitComment(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitDefect(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitFileMetrics(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitFunFact(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitIssue(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitJoinReviewChangelist(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitMetaDataDescription(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitMetaDataValueString(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitMetaDataValueCharacter(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitMetaDataValueInteger(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitMetaDataValueStringBig(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitMetaDataValueDate(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitNotification(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitPhase(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitReportCategory(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitReportFilter(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitReportTemplate(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitReview(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitReviewTemplate(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitRole(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitScm(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitSubscription(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitUser(Class dataClass) { 
		visitDataClass(dataClass); }
	public void visitVersion(Class dataClass) { 
		visitDataClass(dataClass); }
}
