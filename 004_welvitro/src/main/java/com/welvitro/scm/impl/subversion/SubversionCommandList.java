/*
 * Runs a recursive XML listing of a repository URL at a peg revision and turns the output into
 * ListEntry records. A SAX handler remembers the kind attribute of each entry element and emits
 * one ListEntry when that entry's name element closes, pairing the name text with the remembered
 * kind. The result list is created fresh when parsing starts, so getResults returns null until
 * processStdout has run.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.impl.common.IScmCommandLineBinary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SubversionCommandList extends SubversionCommandWithTarget implements IScmCommandLineBinary {
	public SubversionCommandList(File svnExe, String username, String password, String clientCertPass, String url, String pegRevision) {
		super(svnExe, username, password,  clientCertPass, url, pegRevision);
	}

	@Override
	protected List<String> getOptions() {
		// Three is only an initial capacity; login credentials may add more options.
		List<String> args = new ArrayList<String>(3);
		args.add("list");
		appendLoginCredentials(args);
		args.add("--xml");
		args.add("--recursive");
		return args;
	}

	private List<ListEntry> results;

	public List<ListEntry> getResults() {
		return results;
	}

	public void processStdout(byte[] stdout, IProgressMonitor monitor) throws IOException, ScmCommunicationException {
		processAsXml(stdout,getHandler(monitor));
	}

	private DefaultHandler getHandler(IProgressMonitor monitor) {


		return new SubversionCommand.TextNodeBuildingDefaultHandler() {
			private String kind;

			@Override
			public void startDocument() {
				// Replacing the list here means a second parse never appends to the entries of an
				// earlier one.
				results = new ArrayList<ListEntry>();
			}

			@Override
			public void innerStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				// <list>
				// <entry kind="file"> <name>index.html</name> <size>41735</size> <commit
				// 	revision="1853226"> <author>...</author> <date>...</date> </commit> </entry> </list>
				if ("entry".equals(qName)) {
					kind = attributes.getValue("kind");
				}
			}

			@Override
			protected void innerEndElement(String uri, String localName, String qName) throws SAXException {
				if (qName.equals("name")) {
					// The name element closes inside its entry, so kind still holds that entry's
					// kind attribute at this point.
					ListEntry entry = new ListEntry(getLastTextNode(), toNodeKind(kind));
					results.add(entry);
				}
			}
		};
	}
}
