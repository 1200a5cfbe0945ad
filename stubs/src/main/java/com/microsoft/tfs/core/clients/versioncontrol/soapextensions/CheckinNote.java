// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.versioncontrol.soapextensions.CheckinNote); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

public class CheckinNote {
	private final CheckinNoteFieldValue[] values;

	public CheckinNote(CheckinNoteFieldValue[] values) {
		this.values = values;
	}

	public CheckinNoteFieldValue[] getValues() {
		return values;
	}
}
