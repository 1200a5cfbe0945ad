package com.welvitro.ccollab.client;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.jsonrpc.review.ReviewInfo;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmMultiVersionChange;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A ICollabClientInterface implementation that does nothing. Designed to be subclassed
 * by clients who only want to implement a few methods.
 * In addition, it always refuses trusting anything. Use a different implementation if
 * you want to trust certificates.
 */
public class NullClient implements ICollabClientInterface {

	/**
	 * Null until setOptions is called.
	 */
	private IGlobalOptions options;
	
	public NullClient( ) {
	}

	@Override
	public void setOptions( IGlobalOptions options ) {
		this.options = options;
	}

	@Override
	public IGlobalOptions getOptions() {
		return options;
	}

	@Override
	public String askUser( String prompt, String defaultValue ) {
		// Returning the default is what the interface specifies for a cancelled prompt, so callers
		// see every question as cancelled.
		return defaultValue;
	}

	@Override
	public String askUserPassword( String prompt ) {
		// There is no password to offer, so callers get null.
		return null;
	}

	@Override
	public void handleAuthorizationResponse(AuthorizationResponseInfo authorizationResponseInfo) {
	}
	
	@Override
	public void openReview( Engine engine, int reviewId ) {
	}
	
	@Override
	public void openReview( ReviewInfo reviewInfo ) {
	}
	
	@Override
	public Set<IScmLocalCheckout> selectFiles( IScmClientConfiguration clientConfig, Set<IScmLocalCheckout> initialFiles, IProgressMonitor monitor ) throws CollabClientException {
		// Accepts the caller's initial selection unchanged, which may be null or empty.
		return initialFiles;
	}
	
	@Override
	public ScmChangeset editChangelist( ScmMultiVersionChange changelist, IProgressMonitor monitor ) throws CollabClientException{
		// Null stands for "no edited changeset".
		return null;
	}
	
	/**
	 * Always throws, so no certificate chain is ever confirmed through this class.
	 */
	public boolean confirmCertificateChain(X509Certificate[] chain, String message) throws CertificateException {
		// this implementation is intended to be a no-op
		// for paranoia, never trust anything
		throw new CertificateException();
	}

	@Override
	public String askUserMultiLine( String prompt, String defaultValue ) throws CollabClientAskIOException {
		// Like askUser, hands back the default as if the user had cancelled.
		return defaultValue;
	}
}
