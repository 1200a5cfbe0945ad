/*
 * Implements the client interface with no user interaction at all. Prompts return the supplied
 * default value, the password prompt returns null, and file selection returns the initial files
 * unchanged. Opening reviews and handling authorization responses do nothing, changelist editing
 * returns null, and certificate chains are always rejected. Only the options field holds state.
 */
package com.welvitro.ccollab.client;

import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.ScmChangeset;
import com.welvitro.scm.ScmMultiVersionChange;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class NullClient implements ICollabClientInterface
{
	private IGlobalOptions options;

	@Override
	public void setOptions( IGlobalOptions options )
	{
		this.options = options;
	}

	@Override
	public IGlobalOptions getOptions()
	{
		return options;
	}

	@Override
	public String askUser( String prompt, String defaultValue )
	{
		return defaultValue;
	}

	/**
	 * Returning null means LoginUtils.requirePassword leaves its password holder unset, so the
	 * login loop gets no new password from this client.
	 */
	@Override
	public String askUserPassword( String prompt )
	{
		return null;
	}

	@Override
	public void handleAuthorizationResponse( AuthorizationResponseInfo authorizationResponseInfo )
	{

	}

	@Override
	public void openReview( Engine engine, int reviewId )
	{
	}

	@Override
	public void openReview( ReviewInfo reviewInfo )
	{

	}

	@Override
	public Set<IScmLocalCheckout> selectFiles( IScmClientConfiguration clientConfig, Set<IScmLocalCheckout> initialFiles, IProgressMonitor monitor )
			throws CollabClientException
	{
		return initialFiles;
	}

	@Override
	public ScmChangeset editChangelist( ScmMultiVersionChange changelist, IProgressMonitor monitor ) throws CollabClientException
	{
		return null;
	}

	/**
	 * Rejects every chain by throwing rather than returning false, whatever the chain or message.
	 */
	public boolean confirmCertificateChain( X509Certificate[] chain, String message ) throws CertificateException
	{
		throw new CertificateException();
	}

	@Override
	public String askUserMultiLine( String prompt, String defaultValue ) throws CollabClientAskIOException
	{
		return defaultValue;
	}

}
