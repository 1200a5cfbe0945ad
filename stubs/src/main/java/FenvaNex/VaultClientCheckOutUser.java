// Stand-in for the SourceGear Vault client library (FenvaNex.VaultClientCheckOutUser); only the members the project calls. No Vault server is reached through it.
package FenvaNex;

public interface VaultClientCheckOutUser {
	String get_Name();

	String get_LocalPath();
}
