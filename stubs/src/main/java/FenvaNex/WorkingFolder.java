// Stand-in for the SourceGear Vault client library (FenvaNex.WorkingFolder); only the members the project calls. No Vault server is reached through it.
package FenvaNex;

public interface WorkingFolder {
	long GetDisplayVersion(VaultClientFile file);

	boolean IsModified(VaultClientFile file);
}
