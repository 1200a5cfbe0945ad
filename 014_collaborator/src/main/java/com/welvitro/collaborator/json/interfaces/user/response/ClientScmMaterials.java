/*
 * Groups one set of client materials under a review id from HasReviewId and a token string. Files
 * can appear directly in its own ClientFile list and also nested inside each
 * ClientAtomicChangelist, so code that walks every file has to visit both places.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

import java.util.List;

public interface ClientScmMaterials extends HasReviewId
{
  String getToken();

  void setToken( String clientToken );

  List<ClientFile> getClientFiles();

  void setClientFiles( List<ClientFile> clientFiles );

  List<ClientAtomicChangelist> getClientAtomicChangelists();

  void setClientAtomicChangelists( List<ClientAtomicChangelist> clientAtomicChangelists );
}
