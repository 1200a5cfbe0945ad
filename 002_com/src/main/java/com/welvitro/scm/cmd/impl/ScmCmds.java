package com.welvitro.scm.cmd.impl;

import com.google.common.base.Strings;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.io.MultiEncodingReader;
import com.welvitro.streams.ITypedInputStream;
import com.welvitro.util.Hashing;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility methods for working with commands.
 */
public class ScmCmds {
    /**
     * Reads the first lines of the stream and throws a ScmCommunicationException if
     * any unexpected data is seen.
     *
     * @param stream the stream to trawl for unexpected data.
     * @throws IOException if an error occurs reading the stream
     * @throws ScmCommunicationException if the stream does not appear empty.
     */
    public static void throwIfNotEmpty(ITypedInputStream<String> stream)
            throws IOException, ScmCommunicationException {
        throwIfNotEmpty(stream, null);
    }

    /**
     * Reads the first lines of the stream and throws a ScmCommunicationException if
     * any unexpected data is seen.
     *
     * @param stream the stream to trawl for unexpected data.
     * @param excludeRegex if an error line in stream matches this regex it will not throw a ScmCommunicationException
     *
     * @throws IOException if an error occurs reading the stream
     * @throws ScmCommunicationException if the stream does not appear empty.
     */
    public static void throwIfNotEmpty(ITypedInputStream<String> stream, String excludeRegex)
            throws IOException, ScmCommunicationException {
        // Reads at most 9 lines; a 10th may be consumed and discarded, and the rest of the stream
        // is left unread. Excluded lines still count toward the 9.
        StringBuilder head = new StringBuilder(300);
        int i = 9;
        String line;
        while((line = stream.read())!=null && i-- > 0){
            // A null or empty regex excludes nothing. matches must cover the whole line, and a
            // non-excluded blank line still counts as output.
            if(Strings.isNullOrEmpty(excludeRegex) || !line.matches(excludeRegex)) {
                head.append("\n").append(line);
            }
        }
        if(head.length() == 0){
            return;
        }
        throw new ScmCommunicationException("Unexpected output on stderr starting with:" + head);
    }

    /**
     * Reads the start of the stream and throws a ScmCommunicationException if
     * any unexpected data is seen.
     * <p/>
     * Note, the stream must be designed to allow this operation, or you must
     * be in control of the stream and take the responsibility to close it.
     *
     * @param stream the stream to trawl for unexpected data.
     * @throws IOException if an error occurs reading the stream
     * @throws ScmCommunicationException if the stream does not appear empty.
     */
    public static void throwIfNotEmpty(InputStream stream)
            throws IOException, ScmCommunicationException {
        byte[] buf = new byte[1024];
        // A single read may return only part of the pending data. It is enough here because any
        // byte at all is an error.
        int len = stream.read(buf);
        if(len == -1){
            return;
        }
        // Trimmed so the dump shows only bytes actually read: 5 bytes read give a 5-byte array,
        // not 1024.
        if(len < buf.length){
            byte[] chomped = new byte[len];
            System.arraycopy(buf, 0, chomped, 0, len);
            buf = chomped;
        }
        throw new ScmCommunicationException(
                "Unexpected output on stderr starting with:\n" +
                        Hashing.getHexFromBytes(buf, "\n", 16));
    }

    /**
     * Reads all of the stream into a String and throws a ScmCommunicationException if
     * any unexpected data is seen.
     *
     * @param stream the stream to trawl for unexpected data.
     * @throws IOException if an error occurs reading the stream
     * @throws ScmCommunicationException if the stream does not appear empty.
     */
    public static void throwIfNotEmptyToString(InputStream stream)
            throws IOException, ScmCommunicationException {
        throwIfNotEmptyToString(stream, null);
    }

    /**
     * Reads all of the stream into a String and throws a ScmCommunicationException if
     * any unexpected data is seen.
     *
     * @param stream the stream to trawl for unexpected data.
     * @param excludeRegex if an error line in stream matches this regex it will not throw a ScmCommunicationException
     *
     * @throws IOException if an error occurs reading the stream
     * @throws ScmCommunicationException if the stream does not appear empty.
     */
    public static void throwIfNotEmptyToString(InputStream stream, String excludeRegex)
            throws IOException, ScmCommunicationException {
        // The whole stream is consumed, so the exception message carries the full text, excluded
        // lines included.
        String result = MultiEncodingReader.convertToString(stream, /*strip EOL*/false);
        if(!Strings.isNullOrEmpty(result)) {

            boolean notExcludedLinesFound = false;

            // Accepts both LF and CRLF endings. split drops trailing empty strings, so output made
            // only of line breaks yields no lines and does not throw.
            for(String line : result.split("\\r?\\n")) {
                if (Strings.isNullOrEmpty(excludeRegex) || !line.matches(excludeRegex)) {
                    notExcludedLinesFound = true;
                    break;
                }
            }

            if(notExcludedLinesFound) {
                throw new ScmCommunicationException("Unexpected output on stderr:\n" + result);
            }
        }
    }


    /**
     * Throws a ScmCommunicationException if the specified exit code is not zero
     * @param exitCode The actual exit code
     * @throws ScmCommunicationException
     */
    public static void throwIfNonZeroExitCode(int exitCode) throws ScmCommunicationException {
        if (exitCode != 0) {
            throw new ScmCommunicationException("Unexpected non-zero exit code: " + exitCode);
        }
    }
}
