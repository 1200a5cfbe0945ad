// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ChangeType); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

public final class ChangeType {
	public static final ChangeType ADD = new ChangeType(0x2, "add");
	public static final ChangeType DELETE = new ChangeType(0x10, "delete");
	public static final ChangeType UNDELETE = new ChangeType(0x20, "undelete");

	private final int flags;
	private final String name;

	private ChangeType(int flags, String name) {
		this.flags = flags;
		this.name = name;
	}

	public int toIntFlags() {
		return flags;
	}

	public String[] toStringValues() {
		return new String[] { name };
	}

	@Override
	public String toString() {
		return name;
	}
}
