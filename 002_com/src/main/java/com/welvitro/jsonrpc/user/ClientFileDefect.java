/*
 * Defect info extended with origin details: an MD5 string of the originating version's content, a
 * Locator, and that version's id.
 */
package com.welvitro.jsonrpc.user;

import com.welvitro.jsonrpc.review.DefectInfo;
import com.welvitro.jsonrpc.review.Locator;

public interface ClientFileDefect extends DefectInfo
{
	String getOriginVersionContentMD5();

	void setOriginVersionContentMD5( String originVersionContentMD5 );

	Locator getOriginLocator();

	void setOriginLocator( Locator originLocator );

	Integer getOriginVersionId();

	void setOriginVersionId( Integer originVersionId );
}
