// Stand-in for the SourceGear Vault client library (FenvaNex.ChangeSetItem_Modified); only the members the project calls. No Vault server is reached through it.
package FenvaNex;

public interface ChangeSetItem_Modified extends ChangeSetItem {
	String get_DiskFile();

	String get_RepositoryPath();
}
