/*
 * Runs an XML status query on one local path and turns each entry element into a StatusEntry. The
 * handler reads the target path, then for each entry resolves its path against that target,
 * records the status code, copied flag, switched flag and revision from wc-status, and emits the
 * entry when the element closes. Per-entry fields are reset after each emit, and the entry list is
 * rebuilt on every processStdout call.
 */
package com.welvitro.scm.impl.subversion;

import com.google.common.collect.Lists;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineBinary;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.Attributes;

public class SubversionCommandStatus extends SubversionCommand implements IScmCommandLineBinary {
	private final static Log log = LogFactory.getLog(SubversionCommandStatus.class);

	private final File file;
	private final boolean recursive;
	private final boolean getAll;
	private final boolean ignoreExternals;
	private List<StatusEntry> entries;

	/**
	 * Defaults to a recursive scan that lists only changed items and skips externals.
	 */
	public SubversionCommandStatus(File svnExe, File file) {
		this(svnExe, file, true, false, true);
	}

	public SubversionCommandStatus(File svnExe, File file, boolean recursive, boolean getAll,
			boolean ignoreExternals) {
		super(svnExe, null, null, null);
		this.file = file;
		this.recursive = recursive;
		this.getAll = getAll;
		this.ignoreExternals = ignoreExternals;
	}

	public List<StatusEntry> getResults() {
		return entries;
	}

	@Override
	public List<String> getArgs() {
		List<String> args = new ArrayList<String>();
		args.add("status");
		appendLoginCredentials(args);
		args.add("--xml");
		args.add("--non-interactive");
		if (ignoreExternals) {
			args.add("--ignore-externals");
		}
		if (getAll) {
			args.add("--verbose");
		}
		if (!recursive) {
			args.add("--non-recursive");
		}
		// The absolute path is converted by toSVNPath and always goes last, after every option.
		args.add(SubversionSystem.toSVNPath(file.getAbsolutePath()));

		return args;
	}

	public void processStdout(byte[] stdout, IProgressMonitor monitor) throws ScmCommunicationException, IOException {
		// Recreated on every call, so results are null until output has been parsed once.
		entries = Lists.newArrayList();
		processAsXml(stdout, new TextNodeBuildingDefaultHandler() {
			StatusEntry.StatusCode statusCode;
			char additionWithHistory = ' ';
			char switchedCode = ' ';
			String path;
			String revision = null;
			String target = null;

			@Override
			public void innerStartElement(String uri, String localName, String qName, Attributes atts) {
				if ("target".equals(qName)) {
					target = atts.getValue("path");
				}
				if ("entry".equals(qName)) {
					path = atts.getValue("path");
					File pathFile = new File(path);
					// Relative entry paths are joined to the target unless they already start with
					// it. For example, target "src" and path "a.txt" give "src" plus the separator
					// plus "a.txt". Target "dir/a.txt" with path "a.txt" ends with the path, so
					// the target is used as is. A target of "." leaves the path unchanged.
					if (!pathFile.isAbsolute() && !StringUtils.isEmpty(target) && !path.startsWith(target)) {
						if (!target.equals(".")) {
							if (target.endsWith(path)) {
								path = target;
							} else {
								path = PathUtils.joinPaths(target, path, File.separatorChar);
							}
						}
					}
				}
				if ("wc-status".equals(qName)) {
					statusCode = StatusEntry.StatusCode.fromAttribute(atts.getValue("item"));
					// The copied and switched attributes become the single-character codes '+' and
					// 'S', or a space when the attribute is absent or not "true".
					additionWithHistory = "true".equals(atts.getValue("copied")) ? '+' : ' ';
					switchedCode = "true".equals(atts.getValue("switched")) ? 'S' : ' ';
					revision = atts.getValue("revision");
				}

			}

			@Override
			public void innerEndElement(String uri, String localName, String qName) {
				if ("entry".equals(qName)) {
					entries.add(new StatusEntry(statusCode,
							additionWithHistory,
							switchedCode,
							new File(path),
							revision));
					// Resetting keeps an entry that lacks a wc-status element from inheriting the
					// previous entry's status, flags or revision.
					path = null;
					statusCode = null;
					additionWithHistory = ' ';
					switchedCode = ' ';
					revision = null;
				}
			}
		});
		if (log.isDebugEnabled()) {
			log.debug("Parsed " + entries.size() + " status entries");
			for (StatusEntry entry : entries) {
				log.debug(entry);
			}
		}
	}
}
