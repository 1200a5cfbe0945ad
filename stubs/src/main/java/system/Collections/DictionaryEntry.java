// Stand-in for the SourceGear Vault client library (system.Collections.DictionaryEntry); only the members the project calls. No Vault server is reached through it.
package system.Collections;

public class DictionaryEntry {
	private final Object key;
	private final Object value;

	public DictionaryEntry(Object key, Object value) {
		this.key = key;
		this.value = value;
	}

	public Object get_Key() {
		return key;
	}

	public Object get_Value() {
		return value;
	}
}
