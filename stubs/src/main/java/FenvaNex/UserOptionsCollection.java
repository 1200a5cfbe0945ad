// Stand-in for the SourceGear Vault client library (FenvaNex.UserOptionsCollection); only the members the project calls. No Vault server is reached through it.
package FenvaNex;

import java.util.HashMap;
import java.util.Map;

public class UserOptionsCollection {
	private final Map<String, Boolean> options = new HashMap<String, Boolean>();

	/** An option never set reads as false. */
	public boolean GetOptionAsBool(String name) {
		return Boolean.TRUE.equals(options.get(name));
	}
}
