/*
 * Mirrors UserCommentsResponse for defects, with two DefectInfo lists, received and created, that
 * UserService.getDefects returns for a user chosen by login.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import com.welvitro.collaborator.json.interfaces.review.conversation.DefectInfo;

import java.util.List;

public interface UserDefectsResponse
{
  List<DefectInfo> getReceivedDefects();

  void setReceivedDefects( List<DefectInfo> receivedDefects );

  List<DefectInfo> getCreatedDefects();

  void setCreatedDefects( List<DefectInfo> createdDefects );
}
