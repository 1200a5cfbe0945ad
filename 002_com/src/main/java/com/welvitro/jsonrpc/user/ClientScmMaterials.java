/*
 * Per-review SCM materials for a client: a token, loose ClientFile entries, and
 * ClientAtomicChangelist groups that each hold their own files.
 */
package com.welvitro.jsonrpc.user;

import com.welvitro.jsonrpc.review.HasReviewId;

import java.util.List;

public interface ClientScmMaterials extends HasReviewId
{
	String getToken();

	void setToken( String token );

	List<ClientFile> getClientFiles();

	void setClientFiles( List<ClientFile> clientFiles );

	List<ClientAtomicChangelist> getClientAtomicChangelists();

	void setClientAtomicChangelists( List<ClientAtomicChangelist> clientAtomicChangelists );
}
