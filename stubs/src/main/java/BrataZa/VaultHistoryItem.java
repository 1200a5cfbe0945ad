// Stand-in for the SourceGear Vault client library (BrataZa.VaultHistoryItem); only the members the project calls. No Vault server is reached through it.
package BrataZa;

public interface VaultHistoryItem {
	long get_TxID();

	long get_Version();

	String get_UserLogin();

	String get_Comment();

	VaultDateTime get_TxDate();

	int get_HistItemType();
}
