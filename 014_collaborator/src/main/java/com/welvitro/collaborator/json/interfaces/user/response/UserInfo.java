/*
 * Describes one user: an Integer id, a login and guid from HasLogin and HasGuid, contact details,
 * enabled and admin flags, three notification settings held as strings, and a remote mapping.
 * Boxed Integer and Boolean types let a field be null instead of defaulting to zero or false.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import com.welvitro.collaborator.json.interfaces.HasGuid;
import com.welvitro.collaborator.json.interfaces.user.HasLogin;

import java.util.Collection;
import java.util.Map;

public interface UserInfo extends HasLogin, HasGuid
{
  Integer getId();

  void setId( Integer id );

  String getFullName();

  void setFullName( String fullName );

  String getPhone();

  void setPhone( String phone );

  String getEmail();

  void setEmail( String email );

  Boolean getEnabled();

  void setEnabled( Boolean enabled );

  Boolean getAdmin();

  void setAdmin( Boolean admin );

  String getNotificationLevel();

  void setNotificationLevel( String notificationLevel );

  String getNotificationWaitLevel();

  void setNotificationWaitLevel( String notificationWaitLevel );

  String getNotificationSendToLevel();

  void setNotificationSendToLevel( String notificationSendToLevel );

  /**
   * Each string key maps to a collection of strings, so one key can carry several values, unlike
   * the Integer-to-String map in UserRemoteMappingResponse.
   */
  Map<String, Collection<String>> getRemoteMapping();

  void setRemoteMapping( Map<String, Collection<String>> remoteMapping );
}
