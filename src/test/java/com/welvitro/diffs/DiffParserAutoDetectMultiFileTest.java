/*
 * Checks that DiffParserAutoDetectMultiFile.getDiffReader picks a chunk reader from the diff's
 * content. A report of "diff old new" headers with change commands gets the UltraCompare reader,
 * and a unified diff under a "diff -u" line gets the Unified reader. The tests pull DiffChunks
 * with read() until it returns null, or expect a DiffParsingException for a malformed change.
 */
package com.welvitro.diffs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.welvitro.io.SimpleLineReader;
import com.welvitro.streams.BufferedTypedInputStream;

import java.io.StringReader;

import org.junit.Test;

/**
 * Picking the reader for a diff that "ccollab adddiffs" is given: the UltraCompare report form
 * (change commands under a "diff old new" line) is read, and unified diffs stay with their readers.
 */
public class DiffParserAutoDetectMultiFileTest {

    /**
     * Every test wraps its text the same way, so only the diff content differs between cases.
     */
    private static IMultiFileDiffChunkReader reader(String diff) throws Exception {
        return DiffParserAutoDetectMultiFile.getDiffReader(new SimpleLineReader(new StringReader(diff), true, false));
    }

    @Test
    public void readsUltraCompareReportOfTwoFiles() throws Exception {
        IMultiFileDiffChunkReader r = reader("diff old/A.java new/A.java\n2c2\n< two\n---\n> TWO\n"
                + "diff old/B.txt new/B.txt\n3a4,5\n> x\n> y\n");
        assertEquals("UltraCompare", r.getFormatName());

        DiffChunk change = r.read();
        assertEquals("old/A.java", change.prevFileName);
        assertEquals("new/A.java", change.nextFileName);
        assertEquals(1, change.prevStartLine);
        assertArrayEquals(new String[] { "two\n" }, change.prevLines);
        assertArrayEquals(new String[] { "TWO\n" }, change.nextLines);

        DiffChunk insertion = r.read();
        assertEquals("new/B.txt", insertion.nextFileName);
        assertEquals(3, insertion.prevStartLine);
        assertEquals(3, insertion.nextStartLine);
        assertNull(insertion.prevLines);
        assertArrayEquals(new String[] { "x\n", "y\n" }, insertion.nextLines);
        // Two headers give exactly two chunks, and null then marks the end of input.
        assertNull(r.read());
    }

    @Test
    public void unifiedDiffUnderDiffLineIsNotTakenForUltraCompare() throws Exception {
        String unified = "diff -u a/A.java b/A.java\n--- a/A.java\n+++ b/A.java\n@@ -1 +1 @@\n-x\n+y\n";
        BufferedTypedInputStream<String> lines = BufferedTypedInputStream.createBuffered(new SimpleLineReader(new StringReader(unified), true, false));
        // isMyFormat is asked directly so that the UltraCompare check itself must refuse a "diff
        // -u" header, not only the final choice.
        assertFalse(new DiffParserUltraCompare(lines, false).isMyFormat(lines));
        assertEquals("Unified", reader(unified).getFormatName());
    }

    @Test(expected = DiffParsingException.class)
    public void changeWithMissingSeparatorIsRefused() throws Exception {
        // "1c1" needs "---" between its "<" and ">" lines, so read() throws here instead of
        // returning a chunk.
        IMultiFileDiffChunkReader r = reader("diff a b\n1c1\n< x\n> y\n");
        r.read();
    }
}
