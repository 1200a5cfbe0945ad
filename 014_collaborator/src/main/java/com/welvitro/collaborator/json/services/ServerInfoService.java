/*
 * Declares read calls for server details: edition, version, server build, minimum Java client
 * build, system global values and remote system integrations. Every method carries NoAuthRequired.
 * Only getSystemGlobalValues and getRemoteSystemIntegrations take a request object; the rest take
 * no arguments and return a dedicated response type.
 */
package com.welvitro.collaborator.json.services;

import com.welvitro.collaborator.json.interfaces.remotesystem.request.RemoteSystemIntegrationsRequest;
import com.welvitro.collaborator.json.interfaces.remotesystem.response.RemoteSystemIntegrationsResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.request.SystemGlobalValuesRequest;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.EditionResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.MinimumJavaClientBuildResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.ServerBuildResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.SystemGlobalValuesResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.VersionResponse;

public interface ServerInfoService
{
  @NoAuthRequired
  EditionResponse getEdition();

  @NoAuthRequired
  VersionResponse getVersion();

  @NoAuthRequired
  ServerBuildResponse getServerBuild();

  @NoAuthRequired
  MinimumJavaClientBuildResponse getMinimumJavaClientBuild();

  /**
   * UserService.getClientSystemGlobalValues takes this same request type and returns this same
   * response type, but it has no NoAuthRequired marker.
   */
  @NoAuthRequired
  SystemGlobalValuesResponse getSystemGlobalValues( SystemGlobalValuesRequest request );

  /**
   * Deprecated, so compiling a call to it raises a warning, but the method and its NoAuthRequired
   * marker stay in force; the parameter is named noRequest yet is still part of the signature.
   */
  @Deprecated
  @NoAuthRequired
  RemoteSystemIntegrationsResponse getRemoteSystemIntegrations( RemoteSystemIntegrationsRequest noRequest );

}
