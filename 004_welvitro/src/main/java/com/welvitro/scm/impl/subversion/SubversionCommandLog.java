package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineBinary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * 
 * log: Show the log messages for a set of revision(s) and/or path(s).
 * 
 * usage: log [PATH]
 * 
 *   Examples:
 *   log foo.c   (where foo.c is not bar.c)
 *   log http://svn.example/repo/project/foo.c
 * 
 * Valid options:
 *   -r [--revision] ARG        : ARG (some commands also take ARG1:ARG2 range)
 *                                  A revision argument can be one of:
 *                                     NUMBER       revision number
 *                                     '{' DATE '}' revision at start of the date
 *                                     'HEAD'       latest in repository
 *                                     'BASE'       base rev of item's working copy
 *                                     'COMMITTED'  last commit at or before BASE
 *                                     'PREV'       revision just before COMMITTED
 *   -v [--verbose]             : print extra information
 *   --limit ARG                : maximum number of log entries
 *   -q [--quiet]               : print nothing, or only summary information
 *   -h [--help]                : display this help
 *   --targets ARG              : read input file name pattern to be used
 *   --xml                      : output in xml
 *                                  (not yet meaningful for 'info' or 'list')
 *   -g [--use-merge-history]   : use/display additional information from
 *                                  merge history
 *   --stop-on-copy             : do not cross copies while traversing history
 *   --with-all-revprops        : retrieve all revision properties
 *   --with-no-revprops         : retrieve no revision properties
 *   --with-revprop ARG         : specify revision property to retrieve (all by
 *                                  default)
 *   --depth ARG                : limit operation by depth ARG (empty, files,
 *                                  immediates, infinity)
 *   --change ARG               : the change made by revision ARG (like -r ARG-1:ARG)
 *                                  If ARG is negative this is like -r ARG:ARG-1
 *   --changelist ARG           : op only on files in changelist ARG
 *   --diff                     : also show the diff for the revisions
 */
public class SubversionCommandLog extends SubversionCommandWithTarget implements IScmCommandLineBinary {
	public SubversionCommandLog(
			File svnExe,
			String username, 
			String password, 
			String clientCertPass,
			File file,
			String earliestRevision,
			String latestRevision,
			boolean includeFileList,
			int limit) {
		super(svnExe, username, password, clientCertPass, file);
		init( earliestRevision, latestRevision, includeFileList, limit);
	}
	
	public SubversionCommandLog(
			File svnExe,
			String username, 
			String password, 
			String clientCertPass,
			String serverPath,
			String pegRevision,
			String earliestRevision,
			String latestRevision,
			boolean includeFileList,
			int limit) {
		super(svnExe, username, password, clientCertPass, serverPath, pegRevision);
		init( earliestRevision, latestRevision, includeFileList, limit);
	}

	private void init( String earliestRevision, String latestRevision, boolean includeFileList,
			int limit) {
		this.includeFiles= includeFileList;

		// "1" counts as unspecified, like empty or null, because it is the first revision. "HEAD"
		// counts as unspecified for the latest bound.
		boolean specifiedEarliestRevision = earliestRevision != null && earliestRevision.length() > 0 && !earliestRevision.equals("1");
		boolean specifiedLatestRevision = latestRevision != null && latestRevision.length() > 0 && !latestRevision.equals("HEAD");
		// With neither bound given, no --revision is passed and svn applies its own default.
		if(!specifiedEarliestRevision && !specifiedLatestRevision){
			// no revisions specified
			revisionRange = null;
		} else {
			if (!specifiedEarliestRevision) {
				earliestRevision = "1";
			}
			if (!specifiedLatestRevision) {
				latestRevision = "HEAD";
			}
			if (earliestRevision.equals(latestRevision)) {
				revisionRange = earliestRevision;
			} else {
				// The range runs latest to earliest so entries come newest first. For example,
				// earliest "100" with no latest gives "HEAD:100", and equal bounds "42" give "42".
				revisionRange = latestRevision + ":" + earliestRevision;
			}
		}
		// Values are capped at 10000, so 50000 becomes 10000. Zero or negative values are kept and
		// mean no --limit (see getOptions).
		this.limit = Math.min(limit, 10000);
	}
	
	public SubversionCommandLog(
			File svnExe,
			String username, 
			String password, 
			String clientCertPass,
			File file,
			String earliestRevision,
			String latestRevision,
			int limit) {
		this(svnExe, username, password,  clientCertPass, file, earliestRevision, latestRevision, true, limit);
	}


	public SubversionCommandLog(
			File svnExe,
			String username, 
			String password, 
			String clientCertPass,
			String serverPath,
			String pegRevision,
			String earliestRevision,
			String latestRevision,
			int limit) {
		this(svnExe, username, password,  clientCertPass, serverPath, pegRevision, earliestRevision, latestRevision, true, limit);
	}
	
	public LogEntry[] getResults() {
		// Before any parse, entries is the initial empty list, so this returns an empty array.
		return entries.toArray(LogEntry.EMPTY_ARRAY);
	}

	@Override
	public List<String> getOptions() {
		List<String> args = new ArrayList<String>();
		args.add("log");
		appendLoginCredentials(args);
		if (includeFiles) {
			// list the changed paths of each revision
			args.add("--verbose");
		}

		args.add("--xml");
		args.add( "--non-interactive");

		if(revisionRange != null ){
			args.add("--revision");
			args.add(revisionRange);
		}
		if (limit > 0) {
			args.add("--limit");
			args.add(String.valueOf(limit));
		}

		return args;
	}

	public void processStdout(byte[] stdout, IProgressMonitor monitor) throws ScmCommunicationException, IOException {
		// Each entry is 100 units. The 10000 cap keeps the total at 1,000,000 or less, well inside
		// int range.
		monitor.beginTask("Parsing subversion log",  limit > 0 ? limit * 100 : -1);
		
		processAsXml(stdout, getHandler(monitor));
		
		monitor.done();
		
		if (log.isDebugEnabled()) {
			log.debug("Parsed " + entries.size() + " log entries");
			for (LogEntry logEntry : entries) {
				log.debug(logEntry);
			}
		}
		
	}

	private DefaultHandler getHandler(final IProgressMonitor monitor) {
		return new SubversionCommand.TextNodeBuildingDefaultHandler() {

			private List<LogEntry> xmlLog;
			private int revision;
			private String author;
			private String comment;
			private Date date;
			private List<LogPath> paths;
			private char action;
			private String copyFromPath;
			private int copyFromRev;
			private IPathState.NodeKind kind;

			@Override
			public void startDocument() {
				xmlLog = new ArrayList<LogEntry>();
				// One list is reused for every logentry and cleared at each start. toArray copies
				// it, so earlier LogEntry objects are not affected.
				paths = new ArrayList<LogPath>();
			}

			@Override
			public void innerStartElement(String uri, String localName,
					String qName, Attributes attributes) throws SAXException {
				// <logentry revision="5">
				if ("logentry".equals(qName)) {
					// Author and comment default to "" and date to null. An entry lacking those
					// elements therefore does not inherit the previous entry's values.
					revision = parseRevisionNumber(attributes.getValue("revision"));
					author = "";
					date = null;
					comment = "";
					paths.clear();
				}
				//  <path
				// 		action="D">/A/B/E/bravo</path>
				if ("path".equals(qName)) {
					copyFromPath = attributes.getValue("copyfrom-path");
					String rawKind = attributes.getValue("kind");
					// Kind is only read when the attribute is non-empty. Otherwise the kind is
					// left unset (null).
					if (!StringUtils.isEmpty(rawKind)) {
						kind = toNodeKind(rawKind);
					} else {
						kind = null;
					}
					String copyFromRevText = attributes.getValue("copyfrom-rev");
					// A path without copyfrom-rev gets 0.
					if (copyFromRevText == null) {
						copyFromRev = 0;
					} else {
						copyFromRev = parseRevisionNumber(copyFromRevText);
					}
					String actionText = attributes.getValue("action");
					// The action must be a single character, such as "D". Anything else aborts the
					// whole parse.
					if (actionText.length() != 1) {
						throw new SAXException("Unexpected path action: " + actionText);
					}
					action = actionText.charAt(0);
				}
			}

			@Override
			public void innerEndElement(String uri, String localName,
					String qName) throws SAXException {
				if ("author".equals(qName)) {
					author = getLastTextNode();
				}
				if ("msg".equals(qName)) {
					comment = getLastTextNode();
				}
				if ("date".equals(qName)) {
					date = SubversionCommand.readIso8601Date(getLastTextNode());
				}
				if ("path".equals(qName)) {
					paths.add(new LogPath(getLastTextNode(), 
							revision,
							action, 
							copyFromPath, 
							copyFromRev,
							kind));
				}
				if ("logentry".equals(qName)) {
					xmlLog.add(new LogEntry(revision,
							author,
							date,
							comment,
							paths.toArray(LogPath.EMPTY_ARRAY)));
					monitor.worked(100);
				}
			}

			@Override
			public void endDocument() {
				// Results are published only at the end of the document. The working lists are
				// then dropped.
				entries = xmlLog;
				xmlLog = null;
				paths = null;
			}
		};
	}

	private String revisionRange;
	private int limit;
	private boolean includeFiles;
	/**
	 * Starts empty so getResults is usable before or without a parse.
	 */
	private List<LogEntry> entries = new ArrayList<LogEntry>();
	private static final Log log = LogFactory.getLog(SubversionCommandLog.class);
}
