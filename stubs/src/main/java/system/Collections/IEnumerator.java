// Stand-in for the SourceGear Vault client library (system.Collections.IEnumerator); only the members the project calls. No Vault server is reached through it.
package system.Collections;

public interface IEnumerator {
	boolean MoveNext();

	Object get_Current();
}
