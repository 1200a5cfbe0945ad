/*
 * Stores streamed content as numbered entries in a temporary zip file and gives each one back by
 * the MD5 hash computed while it was copied in. The Builder comes first: each add writes one entry
 * and records its hash against the entry name, and build closes the zip and reopens it for
 * reading. The built object then serves streams by hash and can copy chosen entries into a new zip
 * whose entries are named by hash. close deletes the temporary file, so streams can't be read
 * after it.
 */
package com.welvitro.io;

import com.google.common.collect.Maps;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Hashing;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.NullInputStream;

/**
 * Helpers for serializing and accessing binary data identified by an MD5 hash
 *
 */
public class ContentBlob implements Closeable {
	
	/**
	 * Maps each hash to its entry name; when two adds give the same hash, the later name wins and
	 * the earlier entry stays in the zip unreferenced.
	 */
	Map<String, String> md5ToName;
	ZipFile content;
	File file;
	
	public static class Builder {
	
		private Map<String, String> md5ToName = Maps.newHashMap();
		File file;
		FileOutputStream fos;
		ZipOutputStream zos;
		/**
		 * Entry names are this counter as text ("1", "2", ...), so every add makes a new entry,
		 * even for repeated content.
		 */
		int next = 1;
	
		public Builder() throws IOException {
			file = PathUtils.createTempFile("store-", ".zip");
			fos = new FileOutputStream(file);
			zos = new ZipOutputStream(fos);
		}
	
		public ContentBlob build() throws IOException {
			// Adds a zero-length stream unless some add already produced the key
			// Hashing.MD5_EMPTY, so that key always resolves after build.
			if(!md5ToName.containsKey(Hashing.MD5_EMPTY)){ 
				add(new NullInputStream(0));
			}
			// After this the zip stream is closed, so add works only before build.
			zos.finish();
			zos.close();
			fos.close();
			return new ContentBlob(md5ToName, new ZipFile(file), file);
		}
	
		public String add(InputStream content) throws IOException {
			String name = "" + next++;
			ZipEntry ze = new ZipEntry(name);
			zos.putNextEntry(ze);
			String md5 = Hashing.copyAndMD5(content, zos);
			md5ToName.put(md5, name);
			return md5;
		}

		public String add(InputStream content, long length) throws IOException {
			String name = "" + next++;
			ZipEntry ze = new ZipEntry(name);
			zos.putNextEntry(ze);
			String md5 = Hashing.copyAndMD5(content, zos, length);
			md5ToName.put(md5, name);
			return md5;
		}
	}
	
	private ContentBlob(Map<String, String> md5ToName, ZipFile content, File file) {
		this.content = content;
		this.md5ToName = md5ToName;
		this.file = file;
	}

	public Collection<String> keys() {
		return md5ToName.keySet();
	}

	/**
	 * The name must be a hash from keys(); it is turned into the numbered entry name before the
	 * entry is read.
	 */
	public InputStream stream(String name) throws IOException {
		ZipEntry entry = content.getEntry(md5ToName.get(name));
		return content.getInputStream(entry);
	}

	@Override
	public void close() throws IOException {
		content.close();
		Files.delete(file.toPath());
	}
	
	public void toZipFile(File target) throws IOException {
		toZipFile(target, keys());
	}
	
	public void toZipFile(File target, Collection<String> md5ToUpload) throws IOException {
		FileOutputStream out = null;
		ZipOutputStream zos = null;
		try {
			out = new FileOutputStream(target);
			zos = new ZipOutputStream(out);
			for(String md5 : md5ToUpload){
				ZipEntry zipEntry = new ZipEntry(md5);
				zos.putNextEntry(zipEntry);
				InputStream data = stream(md5);
				try {
					IOUtils.copy(data, zos);
				} finally {
					IOUtils.closeQuietly(data);
				}				
			}
			zos.close();
		} finally {
			IOUtils.closeQuietly(zos);
			IOUtils.closeQuietly(out);
		}
	}
}
