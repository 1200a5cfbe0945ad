/*
 * Login lookup extended with a list of review ids and a type string.
 */
package com.welvitro.jsonrpc.user;

import java.util.List;

public interface UserCommentsRequest extends UserFindByLoginRequest
{
	List<Integer> getReviewIds();

	void setReviewIds( List<Integer> reviewIds );

	String getType();

	void setType( String type );
}
