// Stand-in for the SourceGear Vault client library (FenvaNex.LoginProfiles); only the members the project calls. No Vault server is reached through it.
package FenvaNex;

import system.Collections.ArrayList;
import system.Collections.IEnumerable;

public class LoginProfiles {
	private final ClientInstance clientInstance;

	public LoginProfiles(ClientInstance clientInstance) {
		this.clientInstance = clientInstance;
	}

	/** The names of the profiles stored on this machine: none, as no Vault client stored any. */
	public IEnumerable ListProfiles() {
		return new ArrayList();
	}

	public Profile GetProfile(String name) {
		throw new system.Exception("No Vault profile " + name);
	}

	/** A stored login: server, repository and user. */
	public interface Profile {
		String get_ProfileName();

		String get_Server();

		String get_Repository();

		String get_UserName();

		String get_Password();
	}
}
