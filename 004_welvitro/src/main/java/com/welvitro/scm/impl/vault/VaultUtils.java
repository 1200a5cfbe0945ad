package com.welvitro.scm.impl.vault;

import BrataZa.VaultDateTime;
import VelveVex.ServerOperations;
import com.welvitro.scm.ScmUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.eclipse.core.runtime.IProgressMonitor;
import system.Collections.IEnumerator;

/**
 * Bridges from the Vault client's .NET-style types to Java ones.
 */
public final class VaultUtils {
	/** .NET ticks (100 ns since 1 January 0001) at 1 January 1970. */
	private static final long TICKS_AT_EPOCH = 621355968000000000L;

	private VaultUtils() {
	}

	/**
	 * Null for a null date or the empty date.
	 */
	public static Date convertVaultDateTime(VaultDateTime dateTime) {
		if (dateTime == null || dateTime.get_Ticks() == 0) {
			return null;
		}
		return new Date((dateTime.get_Ticks() - TICKS_AT_EPOCH) / 10000);
	}

	/**
	 * Ends the Vault session at shutdown, so the client's connection threads do not keep running.
	 */
	public static void shutdownPITAThreads(IProgressMonitor monitor) {
		monitor.beginTask("Closing the Vault session", 1);
		try {
			if (ServerOperations.client.get_ClientInstance() != null) {
				ServerOperations.Logout();
			}
		} catch (system.Exception e) {
			ScmUtils.getLog().debug("Vault logout at shutdown failed", e);
		} finally {
			monitor.done();
		}
	}

	/**
	 * A Java iterator over a .NET-style enumerator.
	 */
	public static class DotNeterator<T> implements Iterator<T> {
		private final IEnumerator enumerator;
		private Boolean hasNext;

		public DotNeterator(IEnumerator enumerator) {
			this.enumerator = enumerator;
		}

		public boolean hasNext() {
			if (hasNext == null) {
				hasNext = Boolean.valueOf(enumerator.MoveNext());
			}
			return hasNext.booleanValue();
		}

		@SuppressWarnings("unchecked")
		public T next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			hasNext = null;
			return (T) enumerator.get_Current();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
