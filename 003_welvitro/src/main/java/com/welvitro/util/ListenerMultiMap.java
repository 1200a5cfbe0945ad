package com.welvitro.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Listeners by key. Lists handed out are snapshots, so listeners may be added or removed while
 * they are notified.
 */
public class ListenerMultiMap<K, L> {
	private final Map<K, List<L>> listeners = new LinkedHashMap<K, List<L>>();

	public static <K, L> ListenerMultiMap<K, L> create() {
		return new ListenerMultiMap<K, L>();
	}

	public synchronized void put(K key, L listener) {
		List<L> list = listeners.get(key);
		if (list == null) {
			list = new ArrayList<L>();
			listeners.put(key, list);
		}
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	public synchronized void remove(K key, L listener) {
		List<L> list = listeners.get(key);
		if (list != null) {
			list.remove(listener);
			if (list.isEmpty()) {
				listeners.remove(key);
			}
		}
	}

	/**
	 * The listeners of the key; empty when it has none.
	 */
	public synchronized List<L> getListeners(K key) {
		List<L> list = listeners.get(key);
		return list == null ? Collections.<L>emptyList() : new ArrayList<L>(list);
	}

	/**
	 * All listeners by key.
	 */
	public synchronized Map<K, List<L>> getListeners() {
		Map<K, List<L>> copy = new LinkedHashMap<K, List<L>>();
		for (Map.Entry<K, List<L>> entry : listeners.entrySet()) {
			copy.put(entry.getKey(), new ArrayList<L>(entry.getValue()));
		}
		return copy;
	}
}
