// Stand-in for the SourceGear Vault client library (system.Exception); only the members the project calls. No Vault server is reached through it.
package system;

public class Exception extends RuntimeException {
	public Exception(String message) {
		super(message);
	}
}
