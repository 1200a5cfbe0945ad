// Stand-in for the SourceGear Vault client library (FenvaNex.VaultClientFile); only the members the project calls. No Vault server is reached through it.
package FenvaNex;

import BrataZa.VaultDateTime;

public interface VaultClientFile extends VaultClientTreeObject {
	VaultDateTime get_ModifiedDate();
}
