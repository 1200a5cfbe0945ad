/*
 * Builds Version objects over an engine whose only backing is a DeepBucketsLargeContentStore in a
 * temporary folder. Content is saved under the MD5 hex of its UTF-8 bytes only when asked. The
 * tests check the exact text that VersionDiffUtils.writeUnifiedDiff produces for a changed line
 * and for an added file with no before version. A further test requires that a version whose
 * content was never saved throws ContentUnavailableException.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.Assert.assertEquals;

import com.welvitro.ccollab.contentstore.DeepBucketsLargeContentStore;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.diff.VersionDiffUtils;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The unified diff that the server's /diff download writes for two versions of a review, read from
 * the content store.
 */
public class VersionDiffUtilsTest {

    /**
     * Each test gets a new folder, so no test sees content that another one saved.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DeepBucketsLargeContentStore store;
    private Engine engine;

    @Before
    public void setUp() throws Exception {
        store = new DeepBucketsLargeContentStore(folder.newFolder("content"));
        // Only the content store is given to the builder; its other three arguments are null.
        engine = new Engine.Builder(null, store, null, null).getEngine();
    }

    private Version version(String path, String content, boolean stored) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // The MD5 hex of the bytes is the store key, so two versions with the same text share a
        // single key.
        String md5 = DigestUtils.md5Hex(bytes);
        if (stored) {
            // When stored is false, the version's MD5 names content that the store never received.
            store.save(md5, new ByteArrayInputStream(bytes), new NullProgressMonitor());
        }
        VersionData data = new VersionData();
        // Only the MD5, the path and MODIFIED's char code are set; the other arguments are null.
        data.initializeWithMd5(md5, null, null, path, null, null, ChangeType.MODIFIED.getCharCode(), null);
        return new Version(engine, data);
    }

    @Test
    public void writesHunkForChangedLine() throws Exception {
        Version before = version("src/Main.java", "one\ntwo\nthree\n", true);
        Version after = version("src/Main.java", "one\nTWO\nthree\n", true);
        StringWriter out = new StringWriter();

        // With a context of 5 and only three lines in the file, the whole file fits in one hunk,
        // giving "@@ -1,3 +1,3 @@".
        VersionDiffUtils.writeUnifiedDiff(out, before, after, 5);

        assertEquals("--- src/Main.java\n+++ src/Main.java\n@@ -1,3 +1,3 @@\n one\n-two\n+TWO\n three\n",
            out.toString());
    }

    @Test
    public void addedFileIsDiffedAgainstDevNull() throws Exception {
        Version after = version("src/New.java", "a\nb\n", true);
        StringWriter out = new StringWriter();

        // A null before version shows up as "--- /dev/null" and an old range of "-0,0".
        VersionDiffUtils.writeUnifiedDiff(out, null, after, 5);

        assertEquals("--- /dev/null\n+++ src/New.java\n@@ -0,0 +1,2 @@\n+a\n+b\n", out.toString());
    }

    @Test(expected = ContentUnavailableException.class)
    public void versionWithoutStoredContentIsRefused() throws Exception {
        Version before = version("src/Main.java", "one\n", true);
        // Only the after version is left out of the store, which is enough to trigger the
        // exception.
        Version after = version("src/Main.java", "archived\n", false);

        VersionDiffUtils.writeUnifiedDiff(new StringWriter(), before, after, 5);
    }
}
