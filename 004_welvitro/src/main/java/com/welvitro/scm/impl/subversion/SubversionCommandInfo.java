package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineBinary;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Subversion info help:
 * 
 * <pre>
 * info: Display information about a local or remote item.
 * 
 * usage: info [TARGET1[@REV1] [TARGET2[@REV2] ...]]
 * 
 *   If specified TARGETs are not provided, the current working directory will
 *   be used.
 *   
 *   The location columns in the output reference files according to where
 *   they were bound into the operative revision.  By default, the operative
 *   revision is WORKING for working copy targets, and HEAD otherwise.
 *   This output is globally affected by the specified operative revisions.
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
 *   -q [--quiet]               : print nothing, or only summary information
 *   -h [--help]                : display this help
 *   --targets ARG              : read input file name pattern to be used
 *   --depth ARG                : limit operation by depth ARG (empty, files,
 *                                  immediates, infinity)
 *   --changelist ARG           : op only on files in changelist ARG
 *   -R [--recursive]           : operate on files and directories recursively
 * </pre>
 * 
 */
public class SubversionCommandInfo extends SubversionCommandWithTarget implements IScmCommandLineBinary {
	/**
	 * Null means no --revision option is passed. The file-list constructor always leaves it null.
	 */
	private final String opRevision;
	/**
	 * Null for the URL constructor. Otherwise it holds one File per expected output entry, and the
	 * handler takes them in order.
	 */
	private final Iterable<File> files;
	/**
	 * Null until a document has been fully parsed. endDocument then replaces it with a new list.
	 */
	private List<Info> infos;

	public SubversionCommandInfo(File svnExe, String username, String password, String clientCertPass, File file,
			String opRevision) {
		super(svnExe, username, password, clientCertPass, file);
		this.files = Collections.singleton(file);
		this.opRevision = opRevision;
	}

	public SubversionCommandInfo(File svnExe, String username, String password, String clientCertPass, Iterable<File> files) {
		super(svnExe, username, password, clientCertPass, files);
		this.files = files;
		this.opRevision = null;
	}

	public SubversionCommandInfo(File svnExe, String username, String password, String clientCertPass, String url, String pegRevision,
			String opRevision) {
		super(svnExe, username, password, clientCertPass, url, pegRevision);
		this.files = null;
		this.opRevision = opRevision;
	}

	/**
	 * Returns the first parsed record. This is meant for the single-file and URL constructors,
	 * which expect one entry.
	 */
	public Info getInfo() {
		return SmartBearUtils.getFirstObject(infos);
	}

	public List<Info> getInfos() {
		return infos;
	}

	@Override
	public List<String> getOptions() {
		List<String> options = new ArrayList<String>();
		options.add("info");
		appendLoginCredentials(options);

		// options for XML output
		options.add("--non-interactive");
		options.add("--xml");

		if (opRevision != null) {
			options.add("--revision");
			options.add(opRevision);
		}
		
		return options;
	}

	@Override
	public List<String> getArgs() {
		List<String> options = getOptions();
		List<String> args = new ArrayList<String>();
		args.addAll(options);
		// The targets go last, after every option. They may be written to a temporary file and
		// passed with --targets instead.
		args.addAll(getArgumentsMaybeInTempFile(Arrays.asList(target), null, "--targets"));

		return args;
	}

	public void processStdout(byte[] stdout, IProgressMonitor monitor) throws ScmCommunicationException, IOException {
		// Each target is given 100 units, matching the monitor.worked(100) per parsed entry. With
		// no targets the total is -1, an unknown amount.
		monitor.beginTask("Parsing subversion info", target.length > 0 ? target.length * 100 : -1);
		
		processAsXml(stdout, getHandler(monitor));
		
		monitor.done();
		if (log.isDebugEnabled()) {
			log.debug("Parsed " + infos.size() + " info records");
			for (Info info : infos) {
				log.debug(info);
			}
		}
	}
	
	public DefaultHandler getHandler(final IProgressMonitor monitor) {

		return new SubversionCommand.TextNodeBuildingDefaultHandler() {
			List<Info> parsedInfos;
			Iterator<File> fileItr;
			String fileName;
			String url;
			String rootRepoUrl;
			String repoUUID;
			String kind;
			String schedule;
			String copyFromUrl;
			String workingCopyRootPath;
			int copyFromRev;
			int revision;
			int lastChangedRev;
			
			@Override
			public void startDocument() {
				parsedInfos = new ArrayList<Info>();
				// The iterator is restarted for each document, so pairing always begins with the
				// first file.
				fileItr = files == null ? null : files.iterator();
			}

			@Override
			public void endDocument() {
				infos = parsedInfos;
			}

			@Override
			public void innerStartElement(String uri, String localName,
					String qName, Attributes atts) throws SAXException {
				// Every per-entry field is reset here, so values from the previous entry never
				// carry into the next Info.
				if ("entry".equals(qName)) {
					kind = atts.getValue("kind");
					fileName = atts.getValue("path");
					url = null;
					rootRepoUrl = null;
					repoUUID = null;
					schedule = null;
					workingCopyRootPath = null;
					copyFromUrl = null;
					copyFromRev = 0;
					lastChangedRev = 0;
					
					String revisionText = atts.getValue("revision");
					// When the revision attribute holds this message instead of a number, the
					// revision is recorded as 0.
					if (revisionText.equals("Resource is not under version control.")) {
						revision = 0;
					} else {
						revision = parseRevisionNumber(revisionText);
					}
				}
				// The commit element's revision is the last-changed revision. The revision on
				// entry is the item's own revision.
				if ("commit".equals(qName)) {
					lastChangedRev = parseRevisionNumber(atts.getValue("revision"));
				}
			}

			@Override
			public void innerEndElement(String uri, String localName,
					String qName) throws SAXException {
				if ("url".equals(qName)) {
					url = getLastTextNode();
				}
				if ("root".equals(qName)) {
					rootRepoUrl = getLastTextNode();
				}
				if ("uuid".equals(qName)) {
					repoUUID = getLastTextNode();
				}
				if ("schedule".equals(qName)) {
					schedule = getLastTextNode();
				}
				if ("copy-from-url".equals(qName)) {
					copyFromUrl = getLastTextNode();
				}
				if ("copy-from-rev".equals(qName)) {
					copyFromRev = parseRevisionNumber(getLastTextNode());
				}
				if ("wcroot-abspath".equals(qName)) {
					workingCopyRootPath = getLastTextNode();
				}
				// Paths are normalised to forward slashes. "." becomes the working copy root
				// itself. A path that does not contain the root is prefixed with it, e.g. root
				// "C:/wc" and path "src/A.java" give "C:/wc/src/A.java".
				if ("entry".equals(qName)) {
					if (workingCopyRootPath != null) {
						fileName = StringUtils.replace(fileName, "\\", "/");
						workingCopyRootPath = StringUtils.replace(workingCopyRootPath, "\\", "/");
						if (fileName.equals(".")) {
							fileName = workingCopyRootPath;
						}
						else if (!fileName.contains(workingCopyRootPath)) {
							fileName = workingCopyRootPath + "/" + fileName;
						}
					}

					// Files are paired with entries by position. An extra entry beyond the file
					// list makes next() throw NoSuchElementException.
					File file= fileItr == null ? null : fileItr.next();
					Info info = new Info(file,
							fileName,
							url,
							rootRepoUrl,
							repoUUID, 
							toNodeKind(kind),
							schedule,
							copyFromUrl,
							copyFromRev,
							revision,
							lastChangedRev,
							workingCopyRootPath);
					
					parsedInfos.add(info);
					monitor.worked(100);
				}
			}
			
		};
	}

	private static final Log log = LogFactory.getLog(SubversionCommandInfo.class);

}
