/*
 * Saves the pages and page text produced by a document converter as auxiliary entries of one
 * stored object in the large-object store. Each visit builds an entry name through
 * DocumentProvider and passes store.saveAuxiliary a callback that streams the bytes out. Any
 * IOException raised inside a callback is captured in a ClosureReturn. After the save returns it
 * is rethrown, wrapped in BinaryFileConversionException like errors from the save itself. The two
 * page visits then report, through their boolean result, whether the worker thread was
 * interrupted.
 */
package com.welvitro.ccollab.binary;

import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.index.TextRectArray;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CachePopulatingBinaryFileVisitor implements IBinaryFileVisitor {

	private static final String PNG_FORMAT = "png";

	private ILargeObjectStore store;
	/**
	 * Key of the stored object the entries are attached to; DocumentConversion passes the content
	 * MD5 here. It is also used in log and error messages.
	 */
	private String baseName;

	public CachePopulatingBinaryFileVisitor(ILargeObjectStore store, String baseName) {
		this.store = store;
		this.baseName = baseName;
	}

	@Override
	public void visitEOF() throws BinaryFileConversionException {
		if (LOG.isDebugEnabled())
			LOG.debug("Last page written for " + baseName);
	}

	@Override
	public boolean visitPage(int pageNumber, final ZoomScale scale, final ImageWriterCallback callback)
			throws BinaryFileConversionException {
		if (LOG.isDebugEnabled())
			LOG.debug("Writing page " + pageNumber + " of " + baseName + " by callback.");
		// The entry name is derived from both page number and scale.
		String auxName = DocumentProvider.getPageName(pageNumber, scale);
		try {
			// Carries an IOException out of the anonymous callback, whose saveObject here declares
			// no checked exceptions, so it can be rethrown once saveAuxiliary returns.
			final ClosureReturn<IOException> ioeReturn = new ClosureReturn<IOException>();
			store.saveAuxiliary(baseName, auxName, new ILargeObjectStore.ISaveObjectCallback() {
				@Override
				public boolean saveObject(OutputStream outputStream) {
					try {
						callback.writeImage(outputStream);

					} catch (IOException ioe) {
						ioeReturn.set(ioe);
						// Returning false reports the failed write to the store, while the
						// captured exception is kept for the check after saveAuxiliary.
						return false;
					}
					return true;
				}
			});
			if (ioeReturn.get() != null) {
				throw new BinaryFileConversionException("Error saving " + auxName + " for " + baseName, ioeReturn.get());
			}
		} catch (IOException ioe) {
			throw new BinaryFileConversionException("Error saving " + auxName + " for " + baseName, ioe);
		}
		// Thread.interrupted() also clears the thread's interrupt flag, so a false result here is
		// the only report of the interruption to the caller driving the visit.
		return !Thread.interrupted();
	}

	public boolean visitPage(int pageNumber, final ZoomScale scale, final BufferedImage pageContent)
			throws BinaryFileConversionException {
		if (LOG.isDebugEnabled())
			LOG.debug("Writing page " + pageNumber + " of " + baseName);
		String auxName = DocumentProvider.getPageName(pageNumber, scale);
		try {
			final ClosureReturn<IOException> ioeReturn = new ClosureReturn<IOException>();
			store.saveAuxiliary(baseName, auxName, new ILargeObjectStore.ISaveObjectCallback() {
				@Override
				public boolean saveObject(OutputStream outputStream) throws IOException {
					try {
						// The image is encoded as PNG straight into the store's stream, with no
						// intermediate buffer.
						ImageIO.write(pageContent, PNG_FORMAT, outputStream);
					} catch (IOException ioe) {
						ioeReturn.set(ioe);
						return false;
					}
					return true;
				}
			});
			if (ioeReturn.get() != null) {
				throw new BinaryFileConversionException("Error saving " + auxName + " for " + baseName, ioeReturn.get());
			}
		} catch (IOException ioe) {
			throw new BinaryFileConversionException("Error saving " + auxName + " for " + baseName, ioe);
		}
		return !Thread.interrupted();
	}

	private static final Log LOG = LogFactory.getLog(CachePopulatingBinaryFileVisitor.class);

	@Override
	public void visitPageText(int pageNumber, final TextRectArray trects) throws BinaryFileConversionException {
		// The text entry name depends only on the page number, so text is stored once per page
		// whatever the scale.
		final String fn = DocumentProvider.getPageTextName(pageNumber);
		final ClosureReturn<IOException> ioeReturn = ClosureReturn.create();
		try {
			store.saveAuxiliary(baseName, fn, new ILargeObjectStore.ISaveObjectCallback() {
				@Override
				public boolean saveObject(OutputStream outputStream) throws IOException {
					try {
						trects.writeTo(outputStream);
						// The callback closes the stream itself after writing the text rectangles.
						outputStream.close();
					} catch (IOException ioe) {
						ioeReturn.set(ioe);
						return false;
					}
					return true;
				}
			});
			if (ioeReturn.get() != null) {
				throw new BinaryFileConversionException("Error saving " + fn + " for " + baseName, ioeReturn.get());
			}
		} catch (IOException ioe) {
			throw new BinaryFileConversionException("Error saving " + fn + " for " + baseName, ioe);
		}
	}
}
