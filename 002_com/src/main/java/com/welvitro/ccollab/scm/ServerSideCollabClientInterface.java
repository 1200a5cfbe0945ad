/*
 * Stands in for the interactive desktop client when client-side SCM code runs on the server, where
 * no user can be asked anything. Prompts answer null, the multi-line prompt returns its default,
 * file selection passes the initial set through, changelist editing returns null, certificate
 * chains are always refused and opening a review throws UnsupportedOperationException. Options sit
 * in a field that stays null until setOptions is called.
 */
package com.welvitro.ccollab.scm;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.client.AuthorizationResponseInfo;
import com.welvitro.ccollab.client.CollabClientAskIOException;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.jsonrpc.review.ReviewInfo;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmMultiVersionChange;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

public class ServerSideCollabClientInterface implements ICollabClientInterface {

  private static final Log log = LogFactory.getLog(ServerSideCollabClientInterface.class);
  private IGlobalOptions options;

  /**
   * The engine argument is not used; each call returns a fresh instance whose options are null.
   */
  public static ICollabClientInterface newInstance(Engine engine) {
    return new ServerSideCollabClientInterface();
  }

  private ServerSideCollabClientInterface() {
  }

  public void openReview(Engine engine, int reviewId)
      throws CollabClientException {
    throw new UnsupportedOperationException("openReview() called but doesn't work server-side");
  }

  @Override
  public void openReview(ReviewInfo reviewInfo)
      throws CollabClientException {
    throw new UnsupportedOperationException("openReview() called but doesn't work server-side");
  }

  @Override
  public String askUser(String prompt, String defaultValue)
      throws CollabClientAskIOException {
    log.debug("askUser() not implemented on server");
    return null;
  }

  @Override
  public String askUserPassword(String prompt)
      throws CollabClientAskIOException {
    log.debug("askUserPassword() not implemented on server");
    return null;
  }

  @Override
  public void handleAuthorizationResponse(
      AuthorizationResponseInfo authorizationResponseInfo) {
    log.debug("handleAuthorizationResponse(AuthorizationResponseInfo authorizationResponseInfo) not implemented on server");

  }

  /**
   * Marks the monitor done and returns initialFiles as given, so the caller proceeds with its own
   * selection.
   */
  @Override
  public Set<IScmLocalCheckout> selectFiles(IScmClientConfiguration clientConfig,
      Set<IScmLocalCheckout> initialFiles, IProgressMonitor monitor) throws CollabClientException {
    log.debug("selectFiles() not implemented on server");
    monitor.done();
    return initialFiles;
  }

  /**
   * Also finishes the monitor; callers receive null instead of an edited changeset.
   */
  @Override
  public ScmChangeset editChangelist(ScmMultiVersionChange changelist,
      IProgressMonitor monitor) throws CollabClientException {
    log.debug("editChangeset() not implemented on server");
    monitor.done();
    return null;
  }

  /**
   * Returning false rejects every certificate chain that would otherwise need a user's
   * confirmation; the warning is logged on each call.
   */
  @Override
  public boolean confirmCertificateChain(X509Certificate[] chain,
      String message) throws CertificateException {
    log.warn("confirmCertificateChain() always false on server");
    return false;
  }

  /**
   * Unlike askUser, which returns null, this hands back defaultValue unchanged.
   */
  @Override
  public String askUserMultiLine(String prompt, String defaultValue) throws CollabClientException {
    return defaultValue;
  }

  @Override
  public IGlobalOptions getOptions() {
    return options;
  }

  public void setOptions(IGlobalOptions options) {
    this.options = options;
  }
}
