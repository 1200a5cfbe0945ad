// Stand-in for the SourceGear Vault client library (BrataZa.VaultDate); only the members the project calls. No Vault server is reached through it.
package BrataZa;

public final class VaultDate {
	private VaultDate() {
	}

	/** The date that stands for "no date". */
	public static VaultDateTime EmptyDate() {
		return new VaultDateTime(0);
	}
}
