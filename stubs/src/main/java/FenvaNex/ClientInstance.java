// Stand-in for the SourceGear Vault client library (FenvaNex.ClientInstance); only the members the project calls. No Vault server is reached through it.
package FenvaNex;

public class ClientInstance {
	private UserOptions userOptions;

	public void Init(int accessLevel) {
		userOptions = new UserOptions();
	}

	public UserOptions get_UserOptions() {
		return userOptions;
	}

	public WorkingFolder GetWorkingFolder(VaultClientFile file) {
		throw new system.Exception("Cannot reach the Vault server: this build has no Vault client");
	}

	/** The options of the user that is logged in. */
	public static class UserOptions {
		private final UserOptionsCollection options = new UserOptionsCollection();

		public UserOptionsCollection get_Options() {
			return options;
		}
	}
}
