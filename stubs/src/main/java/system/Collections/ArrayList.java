// Stand-in for the SourceGear Vault client library (system.Collections.ArrayList); only the members the project calls. No Vault server is reached through it.
package system.Collections;

import java.util.Iterator;
import java.util.List;

public class ArrayList implements IEnumerable {
	private final List<Object> items = new java.util.ArrayList<Object>();

	public void Add(Object item) {
		items.add(item);
	}

	public IEnumerator GetEnumerator() {
		final Iterator<Object> iterator = items.iterator();
		return new IEnumerator() {
			private Object current;

			public boolean MoveNext() {
				current = iterator.hasNext() ? iterator.next() : null;
				return current != null;
			}

			public Object get_Current() {
				return current;
			}
		};
	}
}
