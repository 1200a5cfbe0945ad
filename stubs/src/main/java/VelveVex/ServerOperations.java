// Stand-in for the SourceGear Vault client library (VelveVex.ServerOperations); only the members the project calls. No Vault server is reached through it.
package VelveVex;

import BrataZa.VaultHistoryItem;
import BrataZa.VaultNameValueCollection;
import BrataZa.VaultUser;
import FenvaNex.ChangeSetItemColl;
import FenvaNex.ClientInstance;
import FenvaNex.VaultClientCheckOutList;
import FenvaNex.VaultClientTreeObject;
import system.Collections.SortedList;

public final class ServerOperations {
	public static final Client client = new Client();

	private ServerOperations() {
	}

	/** Fails: there is no Vault server to log in to. */
	public static void Login() {
		throw unreachable();
	}

	public static void Logout() {
		client.set_ClientInstance(null);
	}

	public static SortedList GetWorkingFolderAssignments() {
		throw unreachable();
	}

	public static ChangeSetItemColl ProcessCommandListChangeSet(String[] paths) {
		throw unreachable();
	}

	public static VaultClientCheckOutList ProcessCommandListCheckOuts() {
		throw unreachable();
	}

	public static VaultHistoryItem[] ProcessCommandHistory(String path, boolean recursive, int dateSort, String includedUsers, String excludedActions,
			String beginDate, String endDate, String beginLabel, String endLabel, long beginVersion, long endVersion, int rowLimit) {
		throw unreachable();
	}

	public static VaultClientTreeObject ProcessCommandListObjectProperties(String path) {
		throw unreachable();
	}

	public static VaultUser[] GetUsers() {
		throw unreachable();
	}

	/**
	 * Each server command in this stub throws the exception built here, while the real client
	 * library sends the command to a Vault server.
	 */
	static system.Exception unreachable() {
		return new system.Exception("Cannot reach the Vault server: this build has no Vault client");
	}

	/** The client state the operations run with. */
	public static final class Client {
		public final LoginOptions LoginOptions = new LoginOptions();
		private ClientInstance clientInstance;
		private VaultNameValueCollection cloaks;

		public void set_ClientInstance(ClientInstance clientInstance) {
			this.clientInstance = clientInstance;
		}

		public ClientInstance get_ClientInstance() {
			return clientInstance;
		}

		public VaultNameValueCollection get_Cloaks() {
			return cloaks;
		}

		public void set_Cloaks(VaultNameValueCollection cloaks) {
			this.cloaks = cloaks;
		}
	}

	/** Where and as whom to log in. */
	public static final class LoginOptions {
		public String URL;
		public String User;
		public String Password;
		public String Repository;
		public int AccessLevel;
		public String ProxyDomain;
		public String ProxyServer;
		public String ProxyPort;
		public String ProxyUser;
		public String ProxyPassword;
	}
}
