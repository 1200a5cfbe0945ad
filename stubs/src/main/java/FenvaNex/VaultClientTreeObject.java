// Stand-in for the SourceGear Vault client library (FenvaNex.VaultClientTreeObject); only the members the project calls. No Vault server is reached through it.
package FenvaNex;

public interface VaultClientTreeObject {
	VaultClientTreeObject get_Parent();

	String get_FullPath();
}
