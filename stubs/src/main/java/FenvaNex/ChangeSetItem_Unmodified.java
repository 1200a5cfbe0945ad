// Stand-in for the SourceGear Vault client library (FenvaNex.ChangeSetItem_Unmodified); only the members the project calls. No Vault server is reached through it.
package FenvaNex;

public interface ChangeSetItem_Unmodified extends ChangeSetItem {
	String get_DiskFile();

	String get_RepositoryPath();
}
