// Stand-in for the SourceGear Vault client library (BrataZa.VaultUser); only the members the project calls. No Vault server is reached through it.
package BrataZa;

public interface VaultUser {
	String get_Login();
}
