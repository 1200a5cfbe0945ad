/*
 * Fans one typed stream out to a fixed set of readers, each receiving every item in order. Each
 * reader owns a queue. When its queue is empty, a reader pulls one item from the shared stream and
 * appends it to the queue of every open reader, so slower readers buffer what faster ones have
 * pulled.
 */
package com.welvitro.streams;

import java.io.IOException;
import java.util.ArrayList;

public final class MultiplexedTypedInputStream<E> {
	private final ArrayList<MultiplexedClientReader<E>> clients;
	private final ITypedInputStream<E> inner;

	public MultiplexedTypedInputStream(ITypedInputStream<E> reader, int readerCount) {
		inner = reader;
		clients = new ArrayList<MultiplexedClientReader<E>>(readerCount);
		for (int k = 0; k < readerCount; ++k) {
			clients.add(new MultiplexedClientReader<E>());
		}
	}

	public void close() throws IOException {
		for (MultiplexedClientReader<E> client : clients) {
			client.close();
		}
		inner.close();
	}

	public ITypedInputStream<E> getClientReader(int clientIdx) {
		return clients.get(clientIdx);
	}

	public boolean areAnyReadersOpen() {
		for (MultiplexedClientReader<E> client : clients) {
			if (client.objBuffer != null) {
				return true;
			}
		}
		return false;
	}

	private boolean enqueueObject() throws IOException {
		E obj = inner.read();
		if (obj == null) {
			return false;
		}
		for (MultiplexedClientReader<E> client : clients) {
			if (client.objBuffer != null) {
				client.objBuffer.add(obj);
			}
		}
		return true;
	}

	private class MultiplexedClientReader<T> implements ITypedInputStream<T> {
		/**
		 * Null marks this reader closed; closed readers stop receiving items, and
		 * areAnyReadersOpen checks for this.
		 */
		public ArrayList<T> objBuffer;

		public MultiplexedClientReader() {
			objBuffer = new ArrayList<T>();
		}

		@Override
		public void close() {
			objBuffer = null;
		}

		@Override
		public T read() throws IOException {
			if (objBuffer == null) {
				return null;
			}
			// The end of the shared stream closes only this reader; the other readers keep what is
			// already queued.
			if (objBuffer.isEmpty() && !enqueueObject()) {
				close();
				return null;
			}
			return objBuffer.remove(0);
		}
	}
}
