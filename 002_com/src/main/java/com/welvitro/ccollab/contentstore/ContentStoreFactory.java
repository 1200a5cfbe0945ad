/*
 * Picks, for each directory, which ILargeObjectStore layout to open and returns a new store for
 * it. The shared INSTANCE inspects a directory once through getFactoryForPath and caches the
 * chosen strategy under the exact path string. The strategy is SIMPLE, DEEP or LAZY_UPGRADE, each
 * an anonymous subclass that overrides getObjectStore, and INSTANCE delegates to it on every call.
 * A CSException thrown during inspection leaves nothing cached, so the next call inspects the
 * directory again.
 */
package com.welvitro.ccollab.contentstore;

import com.google.common.collect.Maps;
import com.welvitro.ccollab.SimpleLargeContentStore;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Factory for big blob stores.   Capabilities include making new
 * blob stores (Fault in, mostly) and upgrading after version
 * bumps.
 */
public class ContentStoreFactory {
	public class CSException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public CSException( final String message ) {
			super( message );
		}

		public CSException( final String m, final Throwable c ) {
			super( m, c );
		}
	}

	private static final ContentStoreFactory INSTANCE = new ContentStoreFactory();

	public static ContentStoreFactory getInstance() {
		return INSTANCE;
	}

	private static final ContentStoreFactory SIMPLE = new ContentStoreFactory() {

		@Override
		public ILargeObjectStore getObjectStore( final String dirName ) {
			return new SimpleLargeContentStore( dirName );
		}

	};

	private static final ContentStoreFactory DEEP = new ContentStoreFactory() {

		@Override
		public ILargeObjectStore getObjectStore( final String dirName ) {
			return new DeepBucketsLargeContentStore( new File( dirName ) );
		}

	};

	private static final ContentStoreFactory LAZY_UPGRADE = new ContentStoreFactory() {

		@Override
		public ILargeObjectStore getObjectStore( final String dirName ) {
			// Wraps the new deep-bucket layout and the old simple layout over the same directory
			// in one OnDemandUpgradeLargeContentStore.
			return new OnDemandUpgradeLargeContentStore(
				new DeepBucketsLargeContentStore( new File( dirName ) ),
				new SimpleLargeContentStore( dirName ) );
		}

	};

	private HashMap<String, ContentStoreFactory> factoriesForPaths = Maps.newHashMap();

	public ILargeObjectStore getObjectStore( final String dirName ) {

		final ContentStoreFactory factory;
		// The lock covers the check and the insert together, so two threads asking for a new path
		// cannot both inspect it. The key is the raw string, so "a/b" and "a/b/" are cached
		// separately, and a path first seen missing stays mapped to DEEP.
		synchronized( factoriesForPaths ) {
			if( factoriesForPaths.containsKey( dirName ) ) {
				factory = factoriesForPaths.get( dirName );
			} else {
				factory = getFactoryForPath( dirName );
				factoriesForPaths.put( dirName, factory );
			}
		}

		return factory.getObjectStore( dirName );
	}

	/**
	 * Internal API: returns the factory for the specified path.
	 */
	private ContentStoreFactory getFactoryForPath( final String dirName ) {
		final File directory = new File( dirName );

		final ContentStoreInfo storeInfo;
		storeInfo = new ContentStoreInfo( directory );

		// A directory that does not exist yet gets the deep layout, before any write probe or info
		// read.
		if( !directory.exists() ) {
			return DEEP;
		}

		try {
			// probe that the directory is writable
			final File tempFile = File.createTempFile( "tst", null, directory );
			tempFile.delete();
		} catch( final IOException ioe ) {
			throw new CSException( "Cannot write to the content store '"
				+ PathUtils.canonicalize( directory, true ) + "'", ioe );
		}

		try {
			storeInfo.read();
		} catch( final IOException e ) {
			throw new CSException( "Error reading content cache properties.", e );
		}

		final Class<? extends ILargeObjectStore> contentStoreClass = storeInfo.getVersionClass();
		if( contentStoreClass == null ) {
			throw new CSException( "Unknown version: " + storeInfo.getVersion() );
		}

		// Without a pending lazy upgrade, the stored version class must be exactly one of the two
		// known layouts. With one, only an upgrade from Simple to Deep is accepted, and every
		// other combination ends in CSException.
		if( !storeInfo.hasLazyUpgrade() ) {
			if( contentStoreClass == DeepBucketsLargeContentStore.class ) {
				return DEEP;
			}

			if( contentStoreClass == SimpleLargeContentStore.class ) {
				return SIMPLE;
			}

			throw new CSException( "Unknown ContentStore implementation: " + contentStoreClass.getName() );
		}

		final Class<? extends ILargeObjectStore> upgradeFromClass = storeInfo.getLazyUpgradeFromClass();
		if( upgradeFromClass == SimpleLargeContentStore.class &&
				contentStoreClass == DeepBucketsLargeContentStore.class ) {
			return LAZY_UPGRADE;
		}

		throw new CSException( "Can't upgrade from version " + storeInfo.getVersion() + " to version "
			+ storeInfo.getLazyUpgradeFrom() );
	}

}
