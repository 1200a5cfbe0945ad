/*
 * Holds a user remote mapping as a map from Integer keys to single String values.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import java.util.Map;

public interface UserRemoteMappingResponse
{
  Map<Integer, String> getRemoteMapping();

  void setRemoteMapping( Map<Integer, String> userRemoteMapping );
}
