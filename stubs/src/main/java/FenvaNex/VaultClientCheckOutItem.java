// Stand-in for the SourceGear Vault client library (FenvaNex.VaultClientCheckOutItem); only the members the project calls. No Vault server is reached through it.
package FenvaNex;

public interface VaultClientCheckOutItem {
	VaultClientCheckOutUser[] get_CheckOutUsers();
}
