/*
 * Stand-in for the javax.wvcm API (JSR-147, as shipped with the IBM Rational ClearCase CM API),
 * which no public registry serves. Only the members the project calls; no provider is available,
 * so ProviderFactory refuses to create one.
 */
package javax.wvcm;

import java.util.Date;

/** A resource of the repository, with the properties every resource has. */
public interface Resource {
	PropertyRequestItem COMMENT = new PropertyRequestItem("comment");
	PropertyRequestItem CREATION_DATE = new PropertyRequestItem("creation-date");
	PropertyRequestItem CREATOR_LOGIN_NAME = new PropertyRequestItem("creator-login-name");

	/** A copy of this resource holding the requested properties. */
	Resource doReadProperties(PropertyRequestItem.PropertyRequest request) throws WvcmException;

	String getComment() throws WvcmException;

	Date getCreationDate() throws WvcmException;

	String getCreatorLoginName() throws WvcmException;
}
