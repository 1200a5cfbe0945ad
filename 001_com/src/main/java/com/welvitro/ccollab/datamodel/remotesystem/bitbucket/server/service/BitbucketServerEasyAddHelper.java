/*
 * Lists the repositories that entered credentials can reach on a Bitbucket Server host. Each
 * failure from the API call is logged with its stack trace and rethrown as a
 * RemoteSystemIntegrationException with a short message for the user.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.service;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.BitbucketApiException;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketRepository;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketServerApi;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BitbucketServerEasyAddHelper {

    public static final Log log = LogFactory.getLog(BitbucketServerEasyAddHelper.class);

    public List<BitbucketRepository> getRepositories(String username, String password, String host, Iterable<String> permissions) throws IOException {
        // A new client is built for each call from the given credentials and host, so nothing is
        // kept between calls.
        BitbucketServerApi api = BitbucketServerApi.build(username, password, host, "");
        List<BitbucketRepository> repositories = null;
        try {
            repositories = api.getRepositories(permissions);
        } catch (SSLHandshakeException e) {
            log.error(e, e);
            throw new RemoteSystemIntegrationException("Additional SSL configuration required");
        } catch (BitbucketApiException e) {
            log.error(e, e);
            // A 401 response means the credentials were rejected. Any other response code gives
            // the generic load failure.
            switch (e.getResponseCode()) {
                case 401:
                    throw new RemoteSystemIntegrationException("Bad credentials");
                default:
                    throw new RemoteSystemIntegrationException("Cannot load repositories");
            }
        } catch (ConnectException | UnknownHostException | IllegalArgumentException e) {
            log.error(e, e);
            throw new RemoteSystemIntegrationException("Cannot reach specified server: " + host);
        } catch (IOException e) {
            log.error(e, e);
            throw new RemoteSystemIntegrationException("Cannot load repositories");
        }

        return repositories;
    }
}
