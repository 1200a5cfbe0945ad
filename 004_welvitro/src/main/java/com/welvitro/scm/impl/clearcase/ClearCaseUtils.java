/*
 * Static helpers for ClearCase commands: escaping path arguments, checking version suffixes,
 * turning ClearCase and WVCM date strings into Date objects, borrowing a Windows drive for paths
 * and building comment text for two versions. parseDate first runs fixupRfc822 so that time zones
 * fit the Java patterns, then tries each entry of CLEARCASE_DATE_FORMATS in turn.
 * getDiffIntegrationPredecessor splits a two-unit progress task between an lsvtree query and a
 * find query. getCommentFromFilesInVersions calls getCommentFromVersionedFile once for each
 * version, and each call may run findLatest and always runs getCommitInfo.
 */
package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.DateUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class ClearCaseUtils
{
	/**
	 * The constructor throws, so the class cannot be instantiated, not even through reflection.
	 */
	private ClearCaseUtils()
	{
		throw new AssertionError();
	}

	/**
	 * Example: "C:\dir\" becomes "C:\dir\\", while "C:\dir\\" and "C:\dir" are returned unchanged.
	 */
	public static String escapeFileArgument(String localPath)
	{
		// Double a single trailing '\' char of a filename argument.
		if (localPath.endsWith("\\") && !localPath.endsWith("\\\\"))
		{
			localPath += "\\";
		}
		return localPath;
	}

	public static boolean isCheckedOut(String version)
	{
		// Only the end of the string is checked, so "\main\CHECKEDOUT" is true and
		// "\main\CHECKEDOUT.008c6440" is false.
		return version.endsWith("CHECKEDOUT");
	}

	public static boolean isLatest(String version)
	{
		return version.endsWith("LATEST");
	}

	/**
	 * Returns null when no pattern fits, logging the string at debug level, so callers must handle
	 * a null date.
	 */
	public static Date parseDate(String s)
	{
		s = fixupRfc822(s);
		try
		{
			return DateUtils.parseDate(s, CLEARCASE_DATE_FORMATS);
		}
		catch (ParseException e)
		{
			ScmUtils.getLog().debug("Unknown ClearCase date format " + s);
			return null;
		}
	}

	/**
	 * The order matters because the first pattern that parses wins, and the two patterns ending in
	 * Z rely on fixupRfc822 having removed the colon from the offset.
	 */
	private static final String[] CLEARCASE_DATE_FORMATS = {
		"yyyyMMdd.HHmmss",
		"dd-MMM-yy.HH:mm:ss",
		// "2011-04-25T09:35:34"
		"yyyy-MM-dd'T'HH:mm:ss",

		// "2012-02-14T14:03:42+01:00"
		"yyyy-MM-dd'T'HH:mm:ssZ",
		// "14-Feb-12.14:03:42+01:00"
		"dd-MMM-yy.HH:mm:ssZ"
	};

	/**
	 * Example: "2012-02-14T14:03:42+01:00" becomes "2012-02-14T14:03:42+0100", a bare "+01" ending
	 * becomes "+0100", and "2011-04-25T09:35:34Z" becomes "2011-04-25T09:35:34 GMT". Any other
	 * string is returned as given.
	 */
	public static String fixupRfc822(String s)
	{
		// Java does not accept zulu RFC 822 format...
		// Java only accepts RFC 822 time zones such as "+0100", without a colon.

		Matcher m = PATTERN_FIXUP_RFC822_ZULU_FORMAT.matcher(s);
		if (m.matches())
		{
			return m.group(1) + " GMT";
		}

		// WVCM: "yyyy-MM-dd'T'HH:mm:ss+01:00"
		// convert to RFC 822: "yyyy-MM-dd'T'HH:mm:ss+0100"

		m = PATTERN_FIXUP_RFC822.matcher(s);
		if (m.matches())
		{
			final StringBuilder sb = new StringBuilder();
			sb.append(m.group(1));
			if (m.groupCount() > 2 && StringUtils.isNotEmpty(m.group(3)))
			{
				sb.append(m.group(3));
			}
			else
			{
				sb.append("00");
			}
			return sb.toString();
		}

		return s;
	}

	/**
	 * Group 1 ends with the sign and the two hour digits, and group 3 holds the optional minutes
	 * without the colon.
	 */
	private static final Pattern PATTERN_FIXUP_RFC822 = Pattern.compile("(.*[+-]\\d\\d)(:(\\d\\d))?");
	private static final Pattern PATTERN_FIXUP_RFC822_ZULU_FORMAT = Pattern.compile("(\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)Z");

	/**
	 * IOException is wrapped so that callers only have to handle ScmCommunicationException.
	 */
	public static File canonicalize(File path) throws ScmCommunicationException
	{
		try
		{
			return path.getCanonicalFile();
		}
		catch (IOException e)
		{
			throw new ScmCommunicationException(e);
		}
	}

	/**
	 * On Windows, when localPath has no drive and contextDirectory has one, say "D:", that drive
	 * is joined in front of localPath; in every other case localPath is returned as given.
	 */
	public static String resolvePath(File contextDirectory, String localPath)
	{
		// On Windows, a drive may be missing in path.
		// Take drive part only from contextDirectory.
		if (SystemUtils.IS_OS_WINDOWS && StringUtils.isEmpty(PathUtils.getWindowsDrive(localPath)))
		{
			final String windowsDrive = PathUtils.getWindowsDrive(contextDirectory.getPath());
			if (StringUtils.isNotEmpty(windowsDrive))
			{
				return PathUtils.joinPaths(windowsDrive, localPath, '\\');
			}
		}
		return localPath;
	}

	public static String getDiffIntegrationPredecessor(
			ClearCaseClientConfiguration clientConfig, File file, IProgressMonitor monitor)
			throws ScmCommunicationException
	{

		// The task has two units, one for each query; when there is no integration latest, the
		// second unit is consumed by worked(1) so the monitor still reaches its total, and null is
		// returned.
		monitor.beginTask("Querying integration stream predecessor", 2);
		String predecessor = null;

		final String integrationLatest =
				ClearCaseCommandLsvtree.getIntegrationLatest(clientConfig, file,
						new SubProgressMonitor(monitor, 1));
		if (integrationLatest != null)
		{
			predecessor =
					ClearCaseCommandFind.findLatest(clientConfig, file, integrationLatest,
							new SubProgressMonitor(monitor, 1));
		}
		else
		{
			monitor.worked(1);
		}
		monitor.done();
		return predecessor;
	}

	public static boolean isViewExtendedPath(String path)
	{
		return path.contains(".@@");
	}

	public static String getCommentFromFilesInVersions(String contextPath, String version,
													   String versionPrevious, IScmClientConfiguration clientConfig, IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		String comment = getCommentFromVersionedFile(contextPath, version, clientConfig, monitor);
		comment	+= "\n";
		comment	+= getCommentFromVersionedFile(contextPath, versionPrevious, clientConfig, monitor);
		return comment;
	}

	private static String getCommentFromVersionedFile(String contextPath, String version,
													  IScmClientConfiguration clientConfig, IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		if (version == null)
		{
			return "";
		}

		File file = new File(contextPath);

		// if user select "local", instead get real version info
		// replace it with most recent version on \main branch
		if ("local".equalsIgnoreCase(version))
		{
			// Make a call to CC that will give us back a string containing
			// the most recent file in the given location
			version = ClearCaseCommandFind.findLatest((ClearCaseClientConfiguration)clientConfig, file, "\\main\\LATEST", monitor);
		}

		// The config is cast to ClearCaseClientConfiguration, so any other IScmClientConfiguration
		// throws ClassCastException.
		ClearCaseCommitInfo commitInfo = ClearCaseCommandDescribe.getCommitInfo((ClearCaseClientConfiguration)clientConfig, file, version, monitor);
		String comment = commitInfo.getComment();

		// A null comment becomes "" so the text never contains "null".
		if(comment == null || "".equals(comment))
			comment = "";

		comment = contextPath + "@@" + version + " : " + comment;

		return comment;
	}

}
