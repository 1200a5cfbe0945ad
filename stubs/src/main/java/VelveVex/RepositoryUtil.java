// Stand-in for the SourceGear Vault client library (VelveVex.RepositoryUtil); only the members the project calls. No Vault server is reached through it.
package VelveVex;

import FenvaNex.VaultClientFile;
import FenvaNex.VaultClientTreeObject;

public final class RepositoryUtil {
	private RepositoryUtil() {
	}

	public static VaultClientTreeObject FindVaultTreeObjectAtReposOrLocalPath(String path) {
		throw ServerOperations.unreachable();
	}

	public static VaultClientFile FindVaultFileAtReposOrLocalPath(String path) {
		throw ServerOperations.unreachable();
	}
}
