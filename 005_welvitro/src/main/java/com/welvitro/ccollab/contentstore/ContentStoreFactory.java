/*
 * Picks a large-object store implementation for a content cache directory. The choice is read from
 * that directory's properties through `ContentStoreInfo`. The singleton caches one delegate
 * factory per directory name, and the delegate is one of the three anonymous subclasses at the
 * end. Each call to `getObjectStore` then asks that delegate to build a new store object, so only
 * the choice is cached, never the store itself.
 */
package com.welvitro.ccollab.contentstore;

import com.google.common.collect.Maps;
import com.welvitro.ccollab.SimpleLargeContentStore;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class ContentStoreFactory {

  private static final ContentStoreFactory INSTANCE = new ContentStoreFactory();

  public static ContentStoreFactory getInstance() {
    return INSTANCE;
  }

  /**
   * The key is the directory string exactly as passed, so "a" and "./a" get separate entries. Once
   * an entry is cached it stays for the life of the map.
   */
  private HashMap<String, ContentStoreFactory> factoriesForPaths = Maps.newHashMap();

  public ILargeObjectStore getObjectStore(String dirName) {
    ContentStoreFactory factory;
    // The lock makes lookup and insert one step, so two threads asking for the same directory read
    // its properties only once. Store construction happens after the lock is released.
    synchronized (factoriesForPaths) {
      if (factoriesForPaths.containsKey(dirName)) {
        factory = factoriesForPaths.get(dirName);
      } else {
        factory = getFactoryForPath(dirName);
        factoriesForPaths.put(dirName, factory);
      }
    }
    return factory.getObjectStore(dirName);
  }

  private ContentStoreFactory getFactoryForPath(String dirName) {
    File directory;
    ContentStoreInfo storeInfo;

    directory = new File(dirName);
    storeInfo = new ContentStoreInfo(directory);
    // A missing directory selects the deep-bucket store. Because the choice is cached, that choice
    // remains even if the directory is created later.
    if (!directory.exists()) {
      return DEEP;
    }

    try {
      // If the directory exists but has no properties file, `read` defaults the version to "1",
      // which selects the simple store.
      storeInfo.read();
    } catch (IOException e) {
      throw new CSException("Error reading content cache properties.", e);
    }

    // `getVersionClass` returns null for any version string outside the known map, including the
    // empty default.
    Class<? extends ILargeObjectStore> contentStoreClass = storeInfo.getVersionClass();
    if (contentStoreClass == null)
      throw new CSException("Unknown version: " + storeInfo.getVersion());

    // Version "2" with no lazy upgrade gives DEEP, and version "1" gives SIMPLE. Version "2" with
    // lazy-upgrade-from "1" gives LAZY_UPGRADE, and any other upgrade pair throws.
    if (!storeInfo.hasLazyUpgrade()) {
      if (contentStoreClass == DeepBucketsLargeContentStore.class) {
        return DEEP;
      } else if (contentStoreClass == SimpleLargeContentStore.class) {
        return SIMPLE;
      } else
        throw new CSException("Unknown ContentStore implementation: " + contentStoreClass.getName());

    } else {
      Class<? extends ILargeObjectStore> upgradeFromClass = storeInfo.getLazyUpgradeFromClass();
      if (upgradeFromClass == SimpleLargeContentStore.class && contentStoreClass == DeepBucketsLargeContentStore.class)
        return LAZY_UPGRADE;

      throw new CSException("Can't upgrade from version " + storeInfo.getVersion() +
                            " to version " + storeInfo.getLazyUpgradeFrom());
    }
  }

  /**
   * An inner, non-static class, so each instance needs an enclosing factory. Here the enclosing
   * factory is always the one running `getFactoryForPath`.
   */
  public class CSException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CSException(String message) {
      super(message);
    }

    public CSException(String m, Throwable c) {
      super(m, c);
    }
  }

  private static final ContentStoreFactory SIMPLE = new ContentStoreFactory() {
    @Override
    public ILargeObjectStore getObjectStore( String dirName ) {
      return new SimpleLargeContentStore( dirName );
    }
  };

  private static final ContentStoreFactory DEEP = new ContentStoreFactory() {
    @Override
    public ILargeObjectStore getObjectStore( String dirName ) {
      return new DeepBucketsLargeContentStore( new File(dirName) );
    }
  };

  private static final ContentStoreFactory LAZY_UPGRADE = new ContentStoreFactory() {
    @Override
    public ILargeObjectStore getObjectStore( String dirName ) {
      // Both stores wrap the same directory, with the deep-bucket store passed first and the
      // simple store second.
      return new OnDemandUpgradeLargeContentStore(
              new DeepBucketsLargeContentStore( new File(dirName) ),
              new SimpleLargeContentStore( dirName ));
    }
  };

}
