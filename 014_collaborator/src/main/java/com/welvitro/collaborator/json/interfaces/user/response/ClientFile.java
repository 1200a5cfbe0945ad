/*
 * Ties a localFile string to a list of ClientFileDefect entries; both ClientScmMaterials and
 * ClientAtomicChangelist hold lists of this type.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import com.welvitro.collaborator.json.interfaces.user.ClientFileDefect;

import java.util.List;

public interface ClientFile
{
  String getLocalFile();

  void setLocalFile( String localFile );

  List<ClientFileDefect> getDefects();

  void setDefects( List<ClientFileDefect> defects );
}
