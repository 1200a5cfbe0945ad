package com.welvitro.ccollab.datamodel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides an API for storing large objects. These objects may or may not be stored in an external file or
 * database separately from the internal data store.
 */
public interface ILargeObjectStore
{
	/**
	 * Initializes the object store.
	 */
	void initialize() throws IOException;

	/**
	 * Saves a large object to the store.
	 *
	 * @param md5
	 *        The MD5 for the content to save. This object might apply a different scheme for storing
	 *        content, so this identifier is not guaranteed to be used for storage.
	 * @param streamContent
	 *        A series of bytes to stream and save
	 */
	void save(final String md5, final InputStream streamContent) throws IOException;

	/**
	 * Loads a large object from the store.
	 *
	 * @param md5
	 *        The MD5 of the object to load, as previously passed to {@link #save(String, InputStream)}
	 * @return The content of the stored object.
	 */
	InputStream load(final String md5) throws IOException;

	/**
	 * Determines if a particular object exists in the store. This does not provide a guarantee that the content is
	 * readable. If it is not, this may ultimately cause a {@link #load} to fail with an exception.
	 *
	 * @param md5
	 *        The MD5 of the object to load, as previously passed to {@link #save(String, InputStream)}
	 * @return true if the object exists in storage somewhere.
	 */
	boolean exists(final String md5) throws IOException;

	/**
	 * Removes a stored object from storage.
	 */
	void delete(final String md5) throws IOException;

	/**
	 * Obtains all known MD5s. These MD5's should be suitable to pass to {@link #delete(String)}.
	 */
	String[] getAllMd5s() throws IOException;

	/**
	 * Obtains a summary of the status of the object store.
	 */
	String getStoreInfo();

	/**
	 * Class that summarizes data in the content store.
	 */
	final class ObjectSummary
	{
		/**
		 * These figures are an estimate. The byte total is a long because summed content can
		 * exceed the int limit of 2,147,483,647 bytes.
		 */
		public int numObjects;
		public long totalBytes;
	}

	/**
	 * Obtains the sum total of all the bytes used by large objects.
	 */
	ObjectSummary getObjectSummaryEstimate() throws IOException;

	/**
	 * Obtains the number of bytes used by the storage for a particular object.
	 */
	long getBytes(final String md5) throws IOException;

	/**
	 * Interface to indicate that an object can be initialized for writing by the archiving system.
	 */
	interface IObjectStoreArchive
	{
	}

	/**
	 * Initializes the ability to archive objects from the store to a given location.
	 *
	 * @param path
	 *        Path that should be under the control of the archiving system.
	 */
	IObjectStoreArchive initializeArchive(final String path) throws IOException;

	/**
	 * Move an object from the store to archived storage.
	 *
	 * @param result
	 *        The archive-cumulative result that is updated.
	 * @param md5
	 *        The MD5 of the object to archive, as previously passed to {@link #save(String, InputStream)}
	 * @param archive
	 *        The connection to the location.
	 */
	ArchiveResult archive(final ArchiveResult result, final String md5, final IObjectStoreArchive archive) throws IOException;

}
