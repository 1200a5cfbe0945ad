// Stand-in for the SourceGear Vault client library (FenvaNex.VaultClientCheckOutList); only the members the project calls. No Vault server is reached through it.
package FenvaNex;

import system.Collections.IEnumerable;

public interface VaultClientCheckOutList extends IEnumerable {
}
