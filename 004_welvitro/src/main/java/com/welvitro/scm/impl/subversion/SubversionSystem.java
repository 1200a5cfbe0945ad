/*
 * Describes Subversion to the SCM framework as a single shared instance: its names and tokens,
 * which features it supports, how versions and connection parameters are displayed, and how client
 * configurations are built. Building a configuration first prompts for an SSL client certificate
 * password when the options require one. It then picks the command-line or JavaHL client and
 * creates a SubversionClientConfiguration from the configured repository URL, the working
 * directory, or a given checkout. Connection parameters carry the repository root URL in config A
 * and the UUID in config B. canMapToServer checks them and initializeServer uses them.
 * Package-level static helpers map status characters to states, search log entry paths, and
 * convert between file paths, relative URLs and svn path arguments.
 */
package com.welvitro.scm.impl.subversion;

import com.google.common.collect.Lists;
import com.welvitro.beans.IAskUser;
import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.cmdline.CommandLineExeMissingException;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmConnectionParameterLabels;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmServer;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.SCMSubmittedChangelistText;
import com.welvitro.scm.impl.common.ScmConnectionParameterLabels;
import com.welvitro.scm.impl.common.ScmMatchingPatterns;
import com.welvitro.util.PathUtils;
import com.welvitro.util.URIUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public final class SubversionSystem implements IScmSystem
{
	/**
	 * Captures "file:", any run of slashes, and the rest, so toSVNUrl can rewrite the slashes to
	 * exactly three.
	 */
	private static final Pattern FILE_URL_PATTERN = Pattern.compile("^(file:)(/*)(.*)$");
	/**
	 * The first label names config A (the repository URL) and the second names config B (the
	 * UUID), matching how canMapToServer and initializeServer read them.
	 */
	private static final IScmConnectionParameterLabels CONFIGURATION_LABELS = new ScmConnectionParameterLabels("Repository URL", "Repository UUID");
	private static final Tuple<String> NAMED_VERSION_DESCRIPTION = new Tuple<String>("Server Path with optional Peg Revision", "Revision");

	/**
	 * getTokenAliases also accepts "svn" besides this token.
	 */
	public static final String TOKEN = "subversion";

	/**
	 * The private constructor makes this the only instance.
	 */
	public static final SubversionSystem INSTANCE = new SubversionSystem();

	///
	/// private constructors
	///
	private
	SubversionSystem()
	{
	}

	///
	/// public implementation of ScmSystem
	///
	@Override
	public String
	getName()
	{
		return "Subversion";
	}

	@Override
	public String
	getToken()
	{
		return TOKEN;
	}

	@Override
	public Set<String>
	getTokenAliases()
	{
		return Collections.singleton("svn");
	}

	@Override
	public String
	getVendorName()
	{
		return "Open-Source";
	}

	@Override
	public boolean
	supportsCheckingAccessPermission()
	{
		return false;
	}

	@Override
	public boolean
	supportsLocalAtomicChangelists()
	{
		return false;
	}

	@Override
	public String
	getLocalAtomicChangelistsText()
	{
		return null;
	}

	@Override
	public boolean
	supportsDiffs()
	{
		return true;
	}

	@Override
	public boolean
	supportsSubmittedAtomicChangelists()
	{
		return true;
	}

	@Override
	public String
	getSubmittedAtomicChangelistsText()
	{
		return SCMSubmittedChangelistText.SUBVERSION.plural;
	}

	@Override
	public SubversionClientConfiguration
	getClientConfiguration(IScmOptions options, IAskUser askUser, IProgressMonitor monitor) throws ScmConfigurationException
	{
		// With no local path, the prompt context is the repository URL alone. If that is empty,
		// defaultIfEmpty yields null and the prompt ends in "null".
		String clientCertPass = getSslClientCertPass(options, askUser, null);
		ISubversionClient svnClient = getSvnClient(options, clientCertPass);
		return getClientConfiguration(svnClient, options, monitor);
	}

	public String
	getSslClientCertPass(IScmOptions options, IAskUser askUser, String localpath)
	{
		String clientCertPass = null;
		String contextHint = StringUtils.defaultIfEmpty(options.getSvnRepoUrl(), localpath);

		// The password is asked for only when required, and otherwise null goes to the client.
		if(options.getSvnRequireClientCertificatePassword())
		{
			clientCertPass = askUser.askPass("Enter SVN SSL Client Certificate Password for " + contextHint);
		}
		return clientCertPass;
	}

	public SubversionClientConfiguration
	getClientConfiguration(ISubversionClient svnClient, IScmOptions options, IProgressMonitor monitor) throws ScmConfigurationException
	{
		SubversionClientConfiguration clientConfig;
		// A blank repository URL means the configuration is built from the current working
		// directory, which must be a working copy. Both branches wrap every failure in
		// ScmConfigurationException and keep the cause.
		if (StringUtils.isBlank(options.getSvnRepoUrl()))
		{
			try
			{
				clientConfig = SubversionClientConfiguration.create(PathUtils.getDefaultWorkingDirectory(), svnClient,
						options.getSvnUser(), options.getSvnPasswd(), options.isSvnAutoAdd(), options.isSvnRecurseExternals(), monitor);
			}
			catch (CommandLineExeMissingException e)
			{
				throw new ScmConfigurationException(e.getMessage(), e);
			}
			catch (SubversionNotWorkingCopyException e)
			{
				throw new ScmConfigurationException("Current working directory is not a Subversion working copy", e);
			}
			catch (ScmCommunicationException e)
			{
				throw new ScmConfigurationException("Could not create valid Subversion configuration based on current working directory: "
						+ e.getMessage(), e);
			}
		}
		else
		{
			try
			{
				clientConfig = SubversionClientConfiguration.create(options.getSvnRepoUrl(), svnClient,
						options.getSvnUser(), options.getSvnPasswd(), options.isSvnAutoAdd(), options.isSvnRecurseExternals(), monitor);
			}
			catch (CommandLineExeMissingException e)
			{
				throw new ScmConfigurationException(e.getMessage(), e);
			}
			catch (ScmCommunicationException e)
			{
				throw new ScmConfigurationException("Could not create valid Subversion configuration based on configured repository url: "
						+ e.getMessage(), e);
			}
		}
		return clientConfig;
	}

	private ISubversionClient
	getSvnClient(IScmOptions options, String clientCertPass)
	{
		// The command-line client receives the executable, user, password and certificate
		// password. JavaHL is used only when the test flag is set and receives none of them.
		if (!options.isSvnTestJavaHL())
		{
			return new SubversionCommandLineClient(options.getSvnExe(), options.getSvnUser(), options.getSvnPasswd(), clientCertPass);
		}
		else
		{
			return SubversionJavaHLClient.create();
		}
	}

	@Override
	public IScmClientConfiguration
	getClientConfiguration(File checkout, IScmOptions options, IAskUser askUser, IProgressMonitor monitor)
			throws ScmConfigurationException
	{
		SubversionClientConfiguration clientConfig;
		// Here a missing executable, a non-working-copy or an unversioned checkout all give null,
		// so the caller sees the checkout as not handled by Subversion. Only other communication
		// failures are raised.
		try
		{
			String clientCertPass = getSslClientCertPass(options, askUser, checkout.getAbsolutePath());
			ISubversionClient svnClient = getSvnClient(options, clientCertPass);
			clientConfig = SubversionClientConfiguration.create(checkout, svnClient,
					options.getSvnUser(), options.getSvnPasswd(), options.isSvnAutoAdd(), options.isSvnRecurseExternals(), monitor);
		}
		catch (CommandLineExeMissingException e)
		{
			clientConfig = null;
		}
		catch (SubversionNotWorkingCopyException e)
		{
			clientConfig = null;
		}
		catch (SubversionNotVersionedResourceException e)
		{
			clientConfig = null;
		}
		catch (ScmCommunicationException e)
		{
			throw new ScmConfigurationException("Could not determine if checkout " + checkout + " is managed by Subversion: "
					+ e.getMessage(), e);
		}
		return clientConfig;
	}

	@Override
	public String
	formatVersion(String versionNumber)
	{
		// For example "1234" becomes "r1234", and formatChangelist uses the same prefix.
		return ("r" + versionNumber);
	}

	@Override
	public String
	formatChangelist(String changeId)
	{
		return ("r" + changeId);
	}

	@Override
	public String
	formatClientConfiguration(IScmConnectionParameters params)
	{
		// Shows the repository URL, or the UUID when the URL is blank.
		if (!StringUtils.isBlank(params.getConfigA()))
		{
			return params.getConfigA();
		}
		return params.getConfigB();
	}

	@Override
	public IScmConnectionParameterLabels
	getClientConfigurationLabels()
	{
		return CONFIGURATION_LABELS;
	}

	@Override
	public Tuple<String>
	getNamedVersionDescription()
	{
		return NAMED_VERSION_DESCRIPTION;
	}

	/**
	 * Does nothing, which agrees with supportsCheckingAccessPermission returning false.
	 */
	@Override

	public void checkAccessPermission(IScmOptions options, IAskUser askUser, String depotPath, String user, InetAddress host,
			IProgressMonitor monitor) throws ScmConfigurationException, ScmCommunicationException, ScmAccessControlException {}

	@Override
	public boolean
	canMapToServer(IScmConnectionParameters connectionParams)
	{
		String repoRootUrl = connectionParams.getConfigA();
		String repoUUID = connectionParams.getConfigB();

		// A server can be mapped only when both the root URL and the UUID are non-blank.
		if (StringUtils.isBlank(repoRootUrl))
		{
			return false;
		}

		if (StringUtils.isBlank(repoUUID))
		{
			return false;
		}

		return true;
	}

	@Override
	public void
	initializeServer(IScmServer server, IScmConnectionParameters connectionParams)
	{
		String repoRootUrl = connectionParams.getConfigA();
		String repoUUID = connectionParams.getConfigB();

		// Pattern.quote makes the UUID match literally, so regex characters in it have no special
		// meaning. It fills the second pattern slot and the other slots are null.
		server.setScmMatchingPatterns(new ScmMatchingPatterns(null, Pattern.compile(Pattern.quote(repoUUID)), null, null, null));

		// User info is removed before the URL becomes the title and the stored repository URL.
		repoRootUrl = URIUtils.stripUserInfo(repoRootUrl);
		server.setTitle(repoRootUrl);

		ScmOptions options = server.getConfiguration();
		options.setSvnRepoUrl(repoRootUrl);

		// The changed options are written back through the setter.
		server.setConfiguration(options);
	}

	///
	/// package methods
	///
	static IPathState[] findModifiedParentPaths(String relativePath, Iterable<IPathState> entryPaths)
	{
		// Keeps each entry whose state is not CONTROLLED and whose URL is a parent of
		// relativePath. The result is an empty array when none match.
		List<IPathState> paths = Lists.newArrayList();
		for (IPathState entryPath : entryPaths)
		{
			String entryPathString = entryPath.getRelativeUrl();
			if (entryPath.getState() != IScmCommitInfo.State.CONTROLLED && PathUtils.isParentPath(entryPathString, relativePath, false))
			{
				paths.add(entryPath);
			}
		}
		return paths.toArray(new IPathState[paths.size()]);
	}

	static IPathState findPath(String relativePath, Iterable<IPathState> entryPaths)
	{
		// Exact string match on the relative URL. The first match wins among duplicates, and null
		// is returned when nothing matches.
		for (IPathState entryPath : entryPaths)
		{
			String entryPathString = entryPath.getRelativeUrl();
			if (entryPathString.equals(relativePath))
			{
				return entryPath;
			}
		}
		return null;

	}

	static IScmCommitInfo.State
	getStateFromSubversion(char svnStatus)
	{
		// 'R' counts as ADDING like 'A'. 'I', 'X' and '?' are UNCONTROLLED. 'G', 'M', 'C' and '!'
		// stay CONTROLLED like ' ', and any other character gives UNKNOWN.
		switch (svnStatus)
		{
			case ' ':
				return IScmCommitInfo.State.CONTROLLED;
			case 'A':
			case 'R':
				return IScmCommitInfo.State.ADDING;
			case 'I':
				return IScmCommitInfo.State.UNCONTROLLED;
			case 'X':
				return IScmCommitInfo.State.UNCONTROLLED;
			case '?':
				return IScmCommitInfo.State.UNCONTROLLED;
			case 'D':
				return IScmCommitInfo.State.DELETING;
			case 'G':
			case 'M':
			case 'C':
			case '!':
				return IScmCommitInfo.State.CONTROLLED;
			default:
				return IScmCommitInfo.State.UNKNOWN;
		}
	}

	public static String
	toSVNUrl(String url)
	{
		// Null passes through unchanged.
		if (url == null)
		{
			return null;
		}
		Matcher matcher = FILE_URL_PATTERN.matcher(url);
		if (matcher.matches())
		{
			String filePlusColon = matcher.group(1);
			String afterSlashes = matcher.group(3);
			url = filePlusColon + "///" + afterSlashes;
		}
		return url;
	}

	public static String
	toSVNUrl(File file)
	{
		if (file == null)
		{
			return null;
		}
		// File.toURI yields a single-slash "file:/..." form, which the String overload normalizes.
		return toSVNUrl(file.toURI().toString());
	}

	static String
	toRelativeUrl(String relativePath)
	{
		// Backslashes become '/' first, so Windows separators end up as path segments rather than
		// being encoded.
		relativePath	 = FilenameUtils.separatorsToUnix(relativePath);
		try
		{
			// URLEncoder form-encodes, so spaces come out as '+'. Those become %20, and '/' and
			// '@' are restored. For example "a b/c@d" goes through "a+b%2Fc%40d" and ends as
			// "a%20b/c@d". A literal '+' was already encoded as %2B, so it is unaffected.
			String raw = URLEncoder.encode(relativePath, "UTF-8");
			raw = raw.replaceAll("\\+", "%20");
			raw = raw.replaceAll("%2F", "/");
			return raw.replaceAll("%40", "@");
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is a charset every JVM must support, and on this path the input is returned
			// unchanged.
			ScmUtils.getLog().error("Could not encode relative path as a relative url", e);
			return relativePath;
		}
	}

	static String
	toRelativePath(String relativeUrl)
	{
		try
		{
			// URLDecoder also turns '+' into a space.
			return URLDecoder.decode(relativeUrl, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			ScmUtils.getLog().error("Could not encode relative url as a relative path", e);
			return relativeUrl;
		}
	}

	static String
	toSVNPath(String path)
	{
		String fileSpec = FilenameUtils.separatorsToUnix(path);
		// A trailing '@' makes svn read the last '@' as an empty peg revision, so an '@' inside
		// the name stays literal. For example "dir/a@b" becomes "dir/a@b@".
		if (StringUtils.contains(fileSpec, '@'))
		{
			fileSpec += '@';
		}
		return fileSpec;
	}

}
