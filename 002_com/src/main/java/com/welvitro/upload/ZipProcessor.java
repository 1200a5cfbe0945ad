/*
 * Reads a zip stream and stores each non-directory entry whose name is a valid MD5 in the large
 * object store, keyed by that name. One callback serves every entry: it reads the shared name
 * holder set just before each save, copies the current entry's bytes while hashing them, and
 * reports whether the hash equals that name. The input stream is closed however the method exits.
 */
package com.welvitro.upload;

import com.welvitro.ccollab.datamodel.ILargeObjectStore;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.util.Hashing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public enum ZipProcessor {
    /**
     * The empty constant list leaves the enum with no instances, serving only as a holder for the
     * static method.
     */
    ;

    private static final Log LOG = LogFactory.getLog(ZipProcessor.class);

    public static void process(final InputStream data,
                               final ILargeObjectStore store) throws IOException {
        try {
            ZipInputStream zis = new ZipInputStream(data);

            final ClosureReturn<String> name = ClosureReturn.create();

            ILargeObjectStore.ISaveObjectCallback callback = new ILargeObjectStore.ISaveObjectCallback() {
                @Override
                public boolean saveObject(OutputStream outputStream) throws IOException {

                    // Make sure the claimed name is the actual md5
                    String checksum = Hashing.copyAndMD5(zis, outputStream);
                    boolean matches = checksum.equals(name.get());

                    if (!matches)
                        LOG.warn("Attempted to upload incorrect content. Claimed MD5: " + name.get() + ", Actual: " + checksum);

                    return matches;
                }
            };

            long totalUpload = 0;

            ZipEntry entry;

            while ((entry = zis.getNextEntry()) != null) {
                name.set(entry.getName());
                // getSize returns -1 when the size is unknown, so Math.max keeps such entries from
                // lowering the total.
                totalUpload += Math.max(0, entry.getSize());

                // Skipped entries still count toward the total above.
                if (Hashing.isValidMd5(name.get())
                        && !entry.isDirectory()) {
                    store.save(name.get(), callback);
                }
            }

            // Only totals of at least 4 MiB (4,194,304 bytes) are logged.
            if (totalUpload >= 4 * 1024 * 1024) {
                LOG.info("Uploaded " + totalUpload + " bytes of data");
            }
        } finally {
            IOUtils.closeQuietly(data);
        }
    }
}
