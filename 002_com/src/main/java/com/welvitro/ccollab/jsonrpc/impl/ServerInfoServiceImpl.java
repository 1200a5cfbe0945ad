/*
 * Answers server-information queries: product version, server build, minimum Java client build,
 * selected system-global settings and, for administrators, remote system integrations. The three
 * version and build answers are anonymous response objects that return a value read once from the
 * collab service or the engine. The other two build a response with JsonRpcUtils.create and fill
 * it from engine data. Only getRemoteSystemIntegrations checks the caller, through checkAdmin.
 */
package com.welvitro.ccollab.jsonrpc.impl;

import com.welvitro.ccollab.datamodel.RemoteSystem;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.jsonrpc.ServerInfoService;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerInfoServiceImpl extends ServiceImpl implements ServerInfoService {
  @Override
  public VersionResponse getVersion() {
    // Read once into a final local, so the anonymous response returns the value captured at call
    // time.
    final String version = getCollabService().getProductVersion();
    return new VersionResponse() {
      @Override
      public String getVersion() {
        return version;
      }
    };
  }

  @Override
  public ServerBuildResponse getServerBuild() {
    final int serverBuild = getEngine().getServerBuild();
    return new ServerBuildResponse() {
      @Override
      public Integer getServerBuild() {
        return serverBuild;
      }
    };
  }

  @Override
  public MinimumJavaClientBuildResponse getMinimumJavaClientBuild() {
    // Holds the engine's minimum Java client build; the getter below boxes it to Integer.
    final int serverBuild = getEngine().getMinimumJavaClientBuild();
    return new MinimumJavaClientBuildResponse() {
      @Override
      public Integer getMinimumJavaClientBuild() {
        return serverBuild;
      }
    };
  }

  @Override
  public SystemGlobalValuesResponse getSystemGlobalValues(SystemGlobalValuesRequest req) {
    SystemGlobals globals = getEngine().getSystemGlobals();
    Map<String, String> responseMap = new HashMap<String, String>();
    // Each requested name becomes one map entry keyed by that same name, so a name requested twice
    // yields a single entry.
    for (String settingName: req.getSystemGlobalValuesNames())
    {
      // Only the five license names below are answered. Any other name gets an error text as its
      // value instead of failing the whole call. Requesting 'license-fixed-seats' and 'foo' yields
      // the seat count as a decimal string plus an error string under 'foo'.
      switch (settingName) {
        case "license-company-key":
          responseMap.put("license-company-key", globals.getLicenseCompanyKey());
          break;
        case "license-node-id":
          responseMap.put("license-node-id", globals.getServerLicenseNodeIDString());
          break;
        case "license-fixed-seats":
          // Seat counts are ints, so they are converted to strings to fit the string-valued map.
          responseMap.put("license-fixed-seats", Integer.toString(globals.getLicenseFixedUsers()));
          break;
        case "license-floating-seats":
          responseMap.put("license-floating-seats", Integer.toString(globals.getLicenseFloatingUsers()));
          break;
        case "license-expiration-date":
          responseMap.put("license-expiration-date", globals.getLicenseExpirationDate());
          break;
        default:
          responseMap.put(settingName, "ERROR: setting not found or access denied.");
      }
    }

    SystemGlobalValuesResponse response = JsonRpcUtils.create(SystemGlobalValuesResponse.class);
    response.setSystemGlobalValues(responseMap);
    return response;
  }

  @Override
  public RemoteSystemIntegrationsResponse getRemoteSystemIntegrations(RemoteSystemIntegrationsRequest req) {
    checkAdmin();
    RemoteSystemIntegrationsResponse response = JsonRpcUtils.create(RemoteSystemIntegrationsResponse.class);
    // The request's token and ids are passed straight to the engine lookup.
    List<RemoteSystem> remoteSystems = getEngine().remoteSystemsFind(300000, req.getToken(), req.getIds());
    List<com.welvitro.jsonrpc.systemadmin.RemoteSystem> systems = new ArrayList<com.welvitro.jsonrpc.systemadmin.RemoteSystem>();
    for (RemoteSystem dmRS: remoteSystems) {
      // Each data-model record is copied field by field (id, token, title, config) into a new
      // JSON-RPC RemoteSystem, keeping the order the engine returned.
      com.welvitro.jsonrpc.systemadmin.RemoteSystem rs = JsonRpcUtils.create(com.welvitro.jsonrpc.systemadmin.RemoteSystem.class);
      rs.setId(dmRS.getId());
      rs.setToken(dmRS.getToken());
      rs.setTitle(dmRS.getTitle());
      rs.setConfig(dmRS.getConfig());
      systems.add(rs);
    }
    response.setRemoteSystemIntegrations(systems);
    return response;
  }

}
