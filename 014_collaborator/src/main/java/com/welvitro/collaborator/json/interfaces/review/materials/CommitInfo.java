/*
 * Holds commit metadata: SCM id, author, comment, date, a local flag and a host guid.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

import java.util.Date;

public interface CommitInfo
{
	String getScmId();

	void setScmId(String scmId);

	String getAuthor();

	void setAuthor(String author);

	String getComment();

	void setComment(String comment);

	Date getDate();

	void setDate(Date date);

	/**
	 * Returns a boxed Boolean, so the flag can be null as well as true or false.
	 */
	Boolean isLocal();

	void setLocal(Boolean isLocal);

	String getHostGuid();

	void setHostGuid(String hostId);
}
