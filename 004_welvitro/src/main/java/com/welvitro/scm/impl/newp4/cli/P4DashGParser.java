/*
 * Decodes the marshalled record stream that Perforce prints under -G into a list of
 * string-to-string maps, one per dictionary. parse() reads one type byte at a time and hands each
 * decoded value to a MapBuilder, which pairs consecutive strings as key and value inside the open
 * dictionary. After the stream ends, the builder must be idle, the maps are logged at debug level,
 * and any "error" record becomes an exception. Strings longer than maxStringLen are cut to that
 * length, but their remaining bytes are still consumed so the next type byte is read at the right
 * place.
 */
package com.welvitro.scm.impl.newp4.cli;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.cmdline.ScmCommunicationException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for parsing the python-marshal formated output from Perforce when the -G switch is given.
 *
 * The python-marshal output is format consists of a stream of data elements where each element starts out with a
 * character describing its type followed by the actual data. Following is a list of handled type indicators:
 *
 * i : 32 bit Little-Endian integer
 * s : A string, preceded by a 32-bit int indicating the length
 * { : A begin dictionary indicator
 * 0 : An end of dictionary indicator
 */
public class P4DashGParser {
    private static final Log LOG = LogFactory.getLog(P4DashGParser.class);

    /**
     * Largest number of bytes kept for one string; the no-argument constructor sets 32768.
     */
    private final int maxStringLen;

    /**
     * Returns the printed form of the first map whose code is "error", or null if the loop finds
     * none.
     */
    public static String getFirstErrorMessage(List<Map<String, String>> maps) {
        for (Map<String, String> map : maps)
            if (map.get("code").equals("error"))
                return map.toString();
        return null;
    }

    /**
     * Holds the parse state between values: current is the dictionary being filled and key is a
     * string read as a key whose value has not come yet.
     */
    private static class MapBuilder {
        public List<Map<String, String>> maps = Lists.newArrayList();
        private Map<String, String> current = null;
        private String key = null;

        /**
         * True only when no dictionary is open and no key is waiting, that is, when the stream
         * stopped on a record boundary.
         */
        public boolean ready() {
            return key == null && current == null;
        }

        /**
         * A new dictionary while one is still open is rejected, so dictionaries never nest.
         */
        public void typeDict() throws ScmCommunicationException {
            if (current == null) {
                maps.add(current = Maps.<String, String>newHashMap());
            } else
                throw new ScmCommunicationException("New dictionary encountered before previous one closed");
        }

        /**
         * Strings alternate roles: the first becomes the key and the next becomes its value and
         * clears the key. For example, s"code" followed by s"stat" stores code=stat.
         */
        public void typeStr(String s) {
            if (key == null) {
                key = s;
            } else {
                current.put(key, s);
                key = null;
            }
        }

        /**
         * Only the dictionary is closed; a pending key is kept, so ready() stays false if a key
         * had no value.
         */
        public void typeNull() {
            current = null;
        }

        /**
         * Integers are stored as decimal text through typeStr, so 5 becomes "5", whether it is
         * used as a key or a value.
         */
        public void typeInt(int num) {
            typeStr(String.valueOf(num));
        }
    }

    public P4DashGParser() {
        this(32768);
    }

    public P4DashGParser(int maxStringLen) {
        this.maxStringLen = maxStringLen;
    }

    public List<Map<String, String>> parse(InputStream in) throws ScmCommunicationException, IOException {
        MapBuilder mb = new MapBuilder();

        int val;
        // The end of the stream is accepted here between values, while readStr and readInt throw
        // EOFException if it comes inside a value.
        while ((val = in.read()) != -1) {
            switch (val) {
                case 0x7b: // brace: indicates begin dictionary
                    mb.typeDict();
                    break;
                case 0x30: // 0; indicates end/sliceup of dictionary
                    mb.typeNull();
                    break;
                case 0x73: // 's'; indicates simple string
                    mb.typeStr(readStr(in));
                    break;
                case 0x69: // 'i'; indicates simple integer
                    mb.typeInt(readInt(in));
                    break;
                default:
                    // Any type byte other than the four handled ones stops parsing at once.
                    throw new ScmCommunicationException("Unexpected type indicator '" + (char) val + "' + (" + val + ")");
            }
        }

        // Catches output that ended inside a dictionary or with a key still waiting for its value.
        if (!mb.ready()) {
            throw new ScmCommunicationException("Unexpected end of output");
        }

        LOG.debug(mb.maps);

        // Errors are checked only after the whole stream is read, so the first "error" map in
        // output order sets the message.
        checkErrors(mb.maps);

        return mb.maps;
    }

    private void checkErrors(List<Map<String, String>> maps) throws ScmCommunicationException {
        for (Map<String, String> map : maps) {
            String code = map.get("code");

            if ("error".equals(code)) {
                String generic = map.get("generic");
                String data = map.get("data");
                String severity = map.get("severity");
                throw new ScmCommunicationException(
                        String.format("Error from Perforce: {code=\"error\", data=\"%s\", severity=\"%s\", generic=\"%s\"}",
                                data,
                                severity,
                                generic)
                );
            }
        }
    }

    /**
     * Reads a 4-byte length and then the bytes. With maxStringLen 32768 and a length of 40000, it
     * keeps 32768 bytes and reads and discards the other 7232, then decodes the kept bytes as
     * UTF-8.
     */
    private String readStr(InputStream in) throws ScmCommunicationException, IOException {
        int len = readInt(in);

        long toSkip = 0;
        if (len > maxStringLen) {
            toSkip = len - maxStringLen;
            len = maxStringLen;
        }

        byte[] content = readExactly(in, len);

        if (toSkip > 0) {
            readExactly(in, (int) toSkip);
        }

        return new String(content, StandardCharsets.UTF_8);
    }

    private void skipExactly(long toSkip, InputStream in) throws ScmCommunicationException, IOException {
        int retries = 5;
        while (retries-- > 0 && toSkip > 0) {
            long skipped = in.skip(toSkip);
            toSkip -= skipped;
        }

        if (toSkip > 0) {
            throw new IOException("Failed to skip forward in stream");
        }
    }

    /**
     * Builds a little-endian value. For example, the bytes 0x01, 0x02, 0x00, 0x00 give 1 + 2*256 =
     * 513.
     */
    private int readInt(InputStream in) throws IOException {

        int b1 = readByteOrEOF(in);
        int b2 = readByteOrEOF(in);
        int b3 = readByteOrEOF(in);
        int b4 = readByteOrEOF(in);

        int num = -1;
        num = b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);

        return num;
    }

    /**
     * Turns an early end of stream into EOFException, so a cut-off integer is never returned as
     * data.
     */
    public int readByteOrEOF(InputStream in) throws IOException {
        int val = in.read();
        if (val == -1) throw new EOFException("Unexpected end of file");
        return val;
    }

    /**
     * One read() call may return fewer bytes than asked for, so the loop moves off forward until
     * len bytes are filled; an end of stream before that throws EOFException.
     */
    private byte[] readExactly(InputStream in, int len) throws IOException {
        byte[] data = new byte[len];

        int off = 0;
        while (len > 0) {
            int read = in.read(data, off, len);
            if (read == -1) {
                throw new EOFException("Unexpected end of file");
            }
            off += read;
            len -= read;
        }

        return data;
    }
}
