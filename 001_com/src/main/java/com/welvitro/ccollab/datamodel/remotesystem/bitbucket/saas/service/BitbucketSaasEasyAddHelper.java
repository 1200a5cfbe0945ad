/*
 * Lists the repositories visible to a Bitbucket account. Client failures are logged in full, then
 * turned into RemoteSystemIntegrationException messages fit for display.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.service;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.BitbucketApiException;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.BitbucketSaasApi;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BitbucketSaasEasyAddHelper {

  public static final Log log = LogFactory.getLog(BitbucketSaasEasyAddHelper.class);

  public List<? extends RemoteSystemRepository> getRepositories(String user, String apiToken, String team,
                                                                Iterable<String> roles) throws IOException {
    // A new client is built from the given credentials on every call; none is kept between calls.
    BitbucketSaasApi api = BitbucketSaasApi.build(user, apiToken);
    try {
      // An empty or null team is passed to the client as null.
      return api.getRepositories(roles, StringUtils.isNotEmpty(team) ? team : null);
    } catch (SSLHandshakeException e) {
      log.error(e, e);
      throw new RemoteSystemIntegrationException("Additional SSL configuration required");
    } catch (BitbucketApiException e) {
      log.error(e, e);
      // The HTTP status picks the message: 401 means bad credentials, 404 names the team (printed
      // as null when none was given), and any other code gives the generic load failure.
      switch (e.getResponseCode()) {
        case 401:
          throw new RemoteSystemIntegrationException("Bad credentials");
        case 404:
          throw new RemoteSystemIntegrationException("Cannot find repository for specified name: " + team);
        default:
          throw new RemoteSystemIntegrationException("Cannot load repositories");
      }
    } catch (IOException e) {
      log.error(e, e);
      throw new RemoteSystemIntegrationException("Cannot load repositories");
    }
  }

}
