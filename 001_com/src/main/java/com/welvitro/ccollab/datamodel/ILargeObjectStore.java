package com.welvitro.ccollab.datamodel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The ILargeObjectStore iface manages so-called large (not necessarily binary)
 * objects, such as file contents
 */
public interface ILargeObjectStore
{
	/**
	 * An iface enabling a large-object saver to write out the content over some
	 * underlying output stream.
	 * <p>
	 * Returns true if the object was saved; returns false if it turned out it
	 * did not need to be saved and should not be treated as an error.
	 */
	public static interface ISaveObjectCallback
	{
		/**
		 * The callback writes into the stream the store supplies. An IOException means a real
		 * write error, unlike the false return.
		 */
		public boolean saveObject( OutputStream out ) throws IOException;
	}

	
	/**
	 * Has no methods. It is obtained from initializeArchive and passed back to archive on the same
	 * store, which alone interprets it.
	 */
	public static interface IObjectStoreArchive
	{}
	
	
	/** Initializes the store */
	public void initialize() throws IOException;

	/**
	 * Saves an object in the store under the given ID.
	 */
	void save( String objectId, InputStream inStream, IProgressMonitor monitor ) throws IOException;

	/**
	 * Callback form of save: the content is written to a stream rather than supplied as an
	 * InputStream.
	 */
	void save( String objectId, ISaveObjectCallback cb ) throws IOException;
	
	/**
	 * Saves an auxiliary object, addressed via the auxiliary discriminator.
	 */
	void saveAuxiliary( String objectId, String auxiliaryDiscriminator, InputStream inStream, 
			IProgressMonitor monitor ) throws IOException;

	/**
	 * The auxiliary object is addressed by objectId plus discriminator, and delete(objectId)
	 * removes it together with the main object.
	 */
	void saveAuxiliary( String objectId, String auxiliaryDiscriminator, ISaveObjectCallback cb ) 
			throws IOException;
	
	/**
	 * Loads the object interpreted as input stream, returned stream is ready to
	 * read data as soon as it is returned
	 */
	InputStream load( String objectId ) throws IOException;

	/**
	 * Loads the object but returns it as a file.
	 */
	File loadFromFile( String objectId ) throws IOException;

	
	/**
	 *  Loads auxiliary object interpreted as input stream, according to its auxiliary discriminator. 
	 *  Returned stream is ready to read data as soon as it is returned
	 */
	public InputStream loadAuxiliary( String objectId, String auxiliaryDiscriminator) throws IOException;

	/** returns whether the given object exists in the store */
	boolean exists( String objectId ) throws IOException;

	/** returns whether an auxiliary object with the given auxiliary discriminator exists*/
	boolean auxiliaryExists( String objectId, String auxiliaryDiscriminator) throws IOException;

	
	/**
	 * Deletes the object file along with all its auxiliary files.
	 */
	public void delete( String objectId ) throws IOException;

	/**
	 * An iface containing an estimate of how many objects are in the store and
	 * how many bytes of storage they consume.
	 */
	public static interface IObjectSummary
	{
		/**
		 * The object count is an int, while getTotalBytes is a long so totals above 2 GiB fit.
		 */
		public int getNumObjects();

		public long getTotalBytes();

		/**
		 * True when the two figures above are approximate rather than exact.
		 */
		public boolean isEstimate();
	}

	/**
	 * Handed each object ID by accept. It may throw IOException, which accept also declares.
	 */
	public static interface ILargeObjectVisitor
	{
		public boolean visit( String objectId ) throws IOException;
	}

	/** Visits all of the large objects in the store. */
	public void accept( ILargeObjectVisitor visitor ) throws IOException;

	/** Returns a one-line description of the object store, for debugging purposes,
	 *  recommended it should contain type of store and parameters */
	public String getStoreInfo();
	
	/**
	 * Returns an estimate of the objects and bytes involved in the large-object
	 * store. May be an estimate and not precisely accurate.
	 */
	public IObjectSummary getObjectSummaryEstimate() throws IOException;

	/** Gets the number of bytes the large object consumes */
	long getBytes( String objectId ) throws IOException;

	/**
	 * Gets the number of bytes the large object consumes.
	 */
	long getBytes( String objectId, boolean assumeGzip );
	
	/**
	 * Initializes an implementation-specific archive against the given path.
	 */
	public IObjectStoreArchive initializeArchive( String archiveLocation ) throws IOException;
	
	/**
	 * Archives objectId into the given archive. Updates the passed archiveResult with new values.
	 */
	public ArchiveResult archive( ArchiveResult archiveResult, String objectId, IObjectStoreArchive archive ) throws IOException;
}
