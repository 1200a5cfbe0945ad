/*
 * Holds a list of integer ids and an untyped, string-keyed parameter map, so one request can name
 * several ids.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.request;

import java.util.List;
import java.util.Map;

public interface RemoteSystemIntegrationsEditRequest {
    List<Integer> getIds();

    void setIds(List<Integer> ids);

    Map<String,Object> getParams();

    void setParams(Map<String,Object> params);
}
