package com.welvitro.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners of one kind. A listener is held once; notifying goes over a snapshot, so a listener
 * may add or remove listeners while it is called.
 */
public class ListenerList<L> {
	private final List<L> listeners = new CopyOnWriteArrayList<L>();

	public void add(L listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void remove(L listener) {
		listeners.remove(listener);
	}

	public Iterable<L> getListeners() {
		return listeners;
	}

	public int size() {
		return listeners.size();
	}
}
