// Stand-in for the SourceGear Vault client library (VelveVex.GetOperations); only the members the project calls. No Vault server is reached through it.
package VelveVex;

public final class GetOperations {
	private GetOperations() {
	}

	public static void ProcessCommandGetVersionToLocationOutsideWorkingFolder(String path, int version, GetOptions options, String targetFolder) {
		throw ServerOperations.unreachable();
	}
}
