// Stand-in for the SourceGear Vault client library (system.Collections.SortedList); only the members the project calls. No Vault server is reached through it.
package system.Collections;

import java.util.Map;
import java.util.TreeMap;

public class SortedList implements IEnumerable {
	private final TreeMap<Object, Object> entries = new TreeMap<Object, Object>();

	public void Add(Object key, Object value) {
		entries.put(key, value);
	}

	/** Enumerates the entries as DictionaryEntry, in key order. */
	public IEnumerator GetEnumerator() {
		ArrayList list = new ArrayList();
		for (Map.Entry<Object, Object> entry : entries.entrySet()) {
			list.Add(new DictionaryEntry(entry.getKey(), entry.getValue()));
		}
		return list.GetEnumerator();
	}
}
