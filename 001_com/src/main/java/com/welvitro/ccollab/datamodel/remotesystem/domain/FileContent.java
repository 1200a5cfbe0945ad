package com.welvitro.ccollab.datamodel.remotesystem.domain;

/**
 * Bytes of one file version. The md5 is set only on content that was kept by the cache, so an
 * empty md5 means the content came straight from the remote system.
 */
public class FileContent {
    private final byte[] content;
    private final String md5;

    public FileContent(byte[] content) {
        this(content, null);
    }

    public FileContent(byte[] content, String md5) {
        this.content = content;
        this.md5 = md5;
    }

    public byte[] getContent() {
        return content;
    }

    public String getMd5() {
        return md5;
    }

    public boolean isEmpty() {
        return content == null || content.length == 0;
    }
}
