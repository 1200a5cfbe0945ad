/*
 * Pairs a string SCM id with the ClientFile entries grouped under it; ClientScmMaterials holds a
 * list of these.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import java.util.List;

public interface ClientAtomicChangelist
{
  String getScmId();

  void setScmId( String scmId );

  List<ClientFile> getClientFiles();

  void setClientFiles( List<ClientFile> clientFiles );
}
