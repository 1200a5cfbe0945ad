package com.welvitro.collections;

/**
 * A first-in first-out queue of fixed capacity, kept in a ring.
 */
public class FastQueue<E> {
	private final Object[] items;
	private int head = 0;
	private int size = 0;

	public FastQueue(int capacity) {
		items = new Object[capacity];
	}

	public int capacity() {
		return items.length;
	}

	public int size() {
		return size;
	}

	public void enqueue(E item) {
		if (size == items.length) {
			throw new IllegalStateException("Queue is full");
		}
		items[(head + size) % items.length] = item;
		size++;
	}

	/**
	 * The oldest item, which leaves the queue; null when it is empty.
	 */
	@SuppressWarnings("unchecked")
	public E dequeue() {
		if (size == 0) {
			return null;
		}
		E item = (E) items[head];
		items[head] = null;
		head = (head + 1) % items.length;
		size--;
		return item;
	}
}
