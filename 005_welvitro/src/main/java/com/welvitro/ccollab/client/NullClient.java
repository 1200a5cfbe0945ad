/*
 * Implements the client interface without any user interaction: prompts return their default or
 * null, edits and selections return their input or null, notifications are ignored, and
 * certificate chains are always rejected. The only state is an options reference, held for
 * getOptions.
 */
package com.welvitro.ccollab.client;

import com.welvitro.CollabClientException;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.datamodel.Engine;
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
	
	public void setOptions(IGlobalOptions options)
	{
		this.options = options;
	}

	public IGlobalOptions getOptions()
	{
		return this.options;
	}

	public String askUser(String prompt, String defaultValue)
	{
		// Returning the default makes any prompt behave as if the user accepted it.
		return defaultValue;
	}

	public String askUserPassword(String prompt)
	{
		// null signals no password offered, so the retry loop in LoginUtils gives up instead of
		// asking again.
		return null;
	}

	public void handleAuthorizationResponse(AuthorizationResponseInfo authorizationResponseInfo)
	{
	}

	public void openReview(Engine engine, int reviewId)
	{
		
	}

	public Set<IScmLocalCheckout> selectFiles(IScmClientConfiguration scmClientConfiguration, Set<IScmLocalCheckout> initialFiles, IProgressMonitor progressMonitor)
		throws CollabClientException
	{
		// Selection leaves the initial files unchanged.
		return initialFiles;
	}

	public ScmChangeset editChangelist(ScmMultiVersionChange changelist, IProgressMonitor monitor) throws CollabClientException
	{
		return null;
	}

	public boolean confirmCertificateChain(X509Certificate[] chain, String message) throws CertificateException
	{
		// Always rejects, so a certificate chain that needs confirmation fails the connection.
		throw new CertificateException();
	}

	public String askUserMultiLine(String prompt, String defaultValue) throws CollabClientAskIOException
	{
		return defaultValue;
	}
}
