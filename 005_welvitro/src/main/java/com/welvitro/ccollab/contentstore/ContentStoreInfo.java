/*
 * Reads and writes cache.properties in a content cache directory. The file holds two keys: the
 * store version and an optional lazy-upgrade-from version. A bidirectional map ties the version
 * strings "1" and "2" to the simple and deep-bucket store classes, so class-based setters and
 * getters convert through it both ways. Setters reject unknown versions. `read` leaves the empty
 * defaults when the directory is missing and sets version "1" when only the file is missing.
 */
package com.welvitro.ccollab.contentstore;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.welvitro.ccollab.SimpleLargeContentStore;
import com.welvitro.ccollab.datamodel.ILargeObjectStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class ContentStoreInfo {
  private static final String PROP_FILENAME = "cache.properties";
  private static final String PROP_COMMENT = "This file contains settings required for the proper functioning of your content cache.";

  private File contentDir;
  private Properties props;
  private File propsFile;

  private static final String VERSION = "version";
  private static final String UPGRADE_FROM = "lazy-upgrade-from-version";
  /**
   * `ImmutableBiMap` forbids duplicate keys and duplicate values, which makes `inverse()` a
   * well-defined lookup from class to version string.
   */
  private static final BiMap<String, Class<? extends ILargeObjectStore>> VERSIONS =
          ImmutableBiMap.<String, Class<? extends ILargeObjectStore>>of(
                  "1", SimpleLargeContentStore.class,
                  "2", DeepBucketsLargeContentStore.class);

  public ContentStoreInfo(File contentDirectory) {
    contentDir = contentDirectory;
    propsFile = new File(contentDir, PROP_FILENAME);
    props = new Properties();
    // Both keys start as empty strings, not absent, so the getters return "" before a successful
    // read. An empty version maps to no class.
    props.setProperty(VERSION, "");
    props.setProperty(UPGRADE_FROM, "");
  }

  public ContentStoreInfo(String contentDirectory) {
    this(new File(contentDirectory));
  }

  public boolean exists() {
    return propsFile.exists();
  }

  public String getVersion() {
    return props.getProperty(VERSION);
  }

  public void setVersion(String version) {
    checkVersion(version);
    props.setProperty(VERSION, version);
  }

  /**
   * Accepts only keys of the version map, currently "1" and "2". A null or any other string throws
   * `IllegalArgumentException`.
   */
  private void checkVersion(String version) {
    if (version == null)
      throw new IllegalArgumentException("version may not be null");
    if (VERSIONS.containsKey(version) == false)
      throw new IllegalArgumentException("Unknown version: " + version);
  }

  // Optional Value
  public String getLazyUpgradeFrom() {
    return props.getProperty(UPGRADE_FROM);
  }

  public void setLazyUpgradeFrom(String version) {
    // Null is stored as "", which means no lazy upgrade. The empty value skips the version check.
    if (version == null) {
      version = "";
    }
    if (!"".equals(version)) {
      checkVersion(version);
    }

    props.setProperty(UPGRADE_FROM, version);
  }

  public Class<? extends ILargeObjectStore> getVersionClass() {
    String ver;
    ver = getVersion();
    if (ver == null) return null;
    return VERSIONS.get(ver);
  }

  public Class<? extends ILargeObjectStore> getLazyUpgradeFromClass() {
    String ver;
    ver = getLazyUpgradeFrom();
    if (ver == null) return null;
    return VERSIONS.get(ver);
  }

  public void setVersionClass(Class<? extends ILargeObjectStore> klass) {
    // Looks the class up through the inverse map. An unmapped class throws before anything is
    // stored.
    String ver = VERSIONS.inverse().get(klass);
    if (ver == null)
      throw new IllegalArgumentException("Unknown LargeObjectStore class.");

    setVersion(ver);
  }

  public void setLazyUpgradeFromClass(Class<? extends ILargeObjectStore> klass) {
    String ver;
    // A null class clears the upgrade entry instead of failing.
    if (klass == null) {
      setLazyUpgradeFrom("");
      return;
    }

    ver = VERSIONS.inverse().get(klass);
    if (ver == null)
      throw new IllegalArgumentException("Unknown LargeObjectStore class.");
    setLazyUpgradeFrom(ver);
  }

  /**
   * An upgrade counts only when it names a known version different from the current one. With
   * version "2", the upgrade "1" gives true, while "2", "" and "3" give false.
   */
  public boolean hasLazyUpgrade() {
    String version = getVersion();
    String upgrade = getLazyUpgradeFrom();
    if (version == null) return false;
    if (StringUtils.isEmpty(upgrade)) return false;
    return VERSIONS.containsKey(upgrade) && !upgrade.equals(version);
  }

  public void save() throws IOException {
    // Overwrites cache.properties with both keys and the fixed header comment. An error while
    // closing the stream is ignored, but errors from writing still propagate.
    FileOutputStream fileOut = new FileOutputStream(propsFile);
    try {
      this.props.store( fileOut, PROP_COMMENT );
    } finally {
      try { fileOut.close(); } catch ( IOException e ) { }
    }
  }

  public void read() throws IOException {
    // A missing directory leaves both keys empty, so `getVersionClass` then returns null.
    if (!contentDir.exists())
      return;

    FileInputStream fileIn = null;
    try {
      fileIn = new FileInputStream( propsFile );
    } catch (FileNotFoundException e) {
      // The file doesn't exist, give it defaults and return.
      setVersion( "1" );
      setLazyUpgradeFrom("");
      return;
    }

    try {
      // `load` adds to the existing properties, so any key absent from the file keeps its ""
      // default.
      this.props.load( fileIn );
    } finally {
      try { fileIn.close(); } catch ( IOException e ) { }
    }
  }
}
