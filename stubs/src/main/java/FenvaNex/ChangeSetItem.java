// Stand-in for the SourceGear Vault client library (FenvaNex.ChangeSetItem); only the members the project calls. No Vault server is reached through it.
package FenvaNex;

import BrataZa.VaultDateTime;

public interface ChangeSetItem {
	int get_Type();

	VaultDateTime get_Time();
}
