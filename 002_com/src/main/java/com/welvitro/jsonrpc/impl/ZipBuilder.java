/*
 * Packs a list of files into a temporary zip whose entries are named by each file's lowercase hex
 * MD5, and records each file's hash for the caller. createZipFile reads every file twice: once to
 * hash it and once to copy it into the archive. getMd5Checksums is filled only by createZipFile,
 * in the order of the input list.
 */
package com.welvitro.jsonrpc.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.IOUtils;

/**
 * Creates zipFile from file list
 */
public class ZipBuilder  {
	/**
	 * Every input file gets a pair here, including files whose content duplicates an earlier one
	 * and so share its entry name.
	 */
	private Map<File, String> md5Cache = new LinkedHashMap<File, String>();
	private final List<File> files;
	
	public ZipBuilder(List<File> files) {
		this.files = files;
	}
	public File createZipFile() throws Exception {
        // A new temp file on each call; nothing in this class deletes it.
        File target = File.createTempFile("upload-", ".zip");
        FileOutputStream out = null;
        ZipOutputStream zos = null;
        Set<String> names = new HashSet<String>();
        try {
	        out = new FileOutputStream(target);
	        zos = new ZipOutputStream(out);
	        for (File file: files) {
	        	String md5 = null;
	        	{
                    FileInputStream data = null;
                    try {
                        data = new FileInputStream(file);
                        // With a null output, getMD5AndCopy only hashes and copies nothing.
                        md5 = getMD5AndCopy(data, null);
			        } finally {
                        IOUtils.closeQuietly(data);
			        }
	        	}
	    		// Entries are named by content hash. Two files with equal content give the same
	    		// name, which ZipOutputStream rejects, so only the first of them is written.
	    		if (!names.add(md5)) {
	    			this.md5Cache.put(file, md5);
	    			continue;
	    		}
	    		ZipEntry zipEntry = new ZipEntry(md5);
	        	zos.putNextEntry(zipEntry);
	        	FileInputStream data = null;
	        	try {
			        data = new FileInputStream(file);
			        IOUtils.copy(data, zos);
	        	} finally {
                    IOUtils.closeQuietly(data);
	        	}
        		this.md5Cache.put(file, md5);
	        }
	        // Closing here writes the archive's end and lets errors surface; the quiet closes in
	        // finally cover the failure path.
	        zos.close();
        } finally {
            IOUtils.closeQuietly(zos);
            IOUtils.closeQuietly(out);
        }
        return target;
	}
	public Map<File, String> getMd5Checksums() {
		return this.md5Cache;
	}
	private String getMD5AndCopy(InputStream input, OutputStream output) throws Exception {
		MessageDigest digester = MessageDigest.getInstance("MD5");
        byte[] buf = new byte[4096];
        int len;
        // Reads 4096-byte chunks until end of stream, feeding each to the digest and, when given,
        // to the output.
        while ((len = input.read(buf)) != -1) {
        	digester.update(buf, 0, len);
        	if (output != null) {
        		output.write(buf, 0, len);
        	}
        }
        // The sixteen digest bytes become 32 lowercase hex characters.
        return DatatypeConverter.printHexBinary(digester.digest()).toLowerCase();
	}
	
}
