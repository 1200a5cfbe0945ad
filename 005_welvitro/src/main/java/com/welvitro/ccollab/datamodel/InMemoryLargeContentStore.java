/*
 * Keeps large content in a HashMap from an md5 string to a byte array, read in full from the
 * stream on save. load returns a new stream over the stored bytes, or null for an unknown key.
 * Archiving is not supported and throws UnsupportedOperationException.
 */
package com.welvitro.ccollab.datamodel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class InMemoryLargeContentStore implements ILargeObjectStore {
	public void initialize() {
	}

	public void save(String md5, InputStream data) throws IOException {
		// Reads the whole stream into memory and replaces any entry under the same key. The
		// content is not checked against the key.
		map.put(md5, IOUtils.toByteArray(data));
	}

	public InputStream load(String md5) throws IOException {
		byte[] data = (byte[])map.get(md5);
		if (data == null)
			return null;
		return new ByteArrayInputStream(data);
	}

	public boolean exists(String md5) throws IOException {
		return map.containsKey(md5);
	}

	public void delete(String md5) throws IOException {
		map.remove(md5);
	}

	public String[] getAllMd5s() throws IOException {
		Set keys = map.keySet();
		return (String[])keys.toArray(new String[keys.size()]);
	}

	public String getStoreInfo() {
		return "in-memory content storage system";
	}
	
	public ObjectSummary getObjectSummaryEstimate() throws IOException {
		ObjectSummary summary = new ObjectSummary();
		// Counts every entry and adds up its byte length through getBytes.
		for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
			String el = (String) it.next();
			summary.numObjects++;
			summary.totalBytes += getBytes(el);
		}
		return summary;
	}

	public long getBytes(String md5) throws IOException {
		byte[] data = (byte[])map.get(md5);
		// The key must be stored, since no null check is made on the array.
		return data.length;
	}

	public IObjectStoreArchive initializeArchive(String name) throws IOException {
		throw new UnsupportedOperationException();
	}

	public ArchiveResult archive(ArchiveResult result, String md5, IObjectStoreArchive archive) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	private Map map = new HashMap();
}
