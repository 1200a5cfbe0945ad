// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

public class VersionSpec {
	private final String spec;

	protected VersionSpec(String spec) {
		this.spec = spec;
	}

	/**
	 * A spec such as "C12" (changeset), "D2020-01-31T10:00:00Z" (date), "Lname" (label) or "T" (latest).
	 */
	public static VersionSpec parseSingleVersionFromSpec(String spec, String user) {
		if (spec == null || spec.length() == 0 || "CDLTW".indexOf(Character.toUpperCase(spec.charAt(0))) < 0) {
			throw new IllegalArgumentException("Invalid version spec: " + spec);
		}
		return new VersionSpec(spec);
	}

	@Override
	public String toString() {
		return spec;
	}
}
