// Stand-in for the SourceGear Vault client library (system.Collections.IEnumerable); only the members the project calls. No Vault server is reached through it.
package system.Collections;

public interface IEnumerable {
	IEnumerator GetEnumerator();
}
