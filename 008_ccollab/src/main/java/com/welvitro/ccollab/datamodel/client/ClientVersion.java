/*
 * Client-side IVersion holding one file version's metadata, which is fixed at construction, plus
 * links to its changelist and to neighbouring versions, which package-private setters fill in
 * afterwards. Raw content comes from a pluggable IContentAccessor. Content split into lines is
 * delegated to a VersionImplHelper built around this object. Until those setters run,
 * getChangelist, getPreviousVersion and getNextVersion return null.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.IFileMetrics;
import com.welvitro.ccollab.datamodel.VersionImplHelper;
import com.welvitro.ccollab.datamodel.api.IVersion;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Date;

public class ClientVersion extends ClientModelObject implements IVersion
{
    /**
     * Shared zero-length array for callers that need an empty ClientVersion[] without allocating a
     * new one.
     */
    public static final ClientVersion[] EMPTY_ARRAY = new ClientVersion[0];

    /**
     * Source of the raw content bytes; getContentStream forwards each call to it, so whoever
     * constructs the version decides where the bytes come from.
     */
    public interface IContentAccessor
    {
        InputStream getContentStream() throws IOException;
    }

    private final VersionImplHelper versionImplHelper;
    private final IContentAccessor contentAccessor;

    /**
     * Set after construction through setChangelist and null until then; along with the two version
     * links, it is one of the non-final fields.
     */
    private ClientChangelist changelist;

    private final Date date;
    private final String author;
    private final String comment;
    private final String filePath;
    private final String localFilePath;
    private final String scmVersion;
    private final String formattedScmVersion;
    private final Character changeType;

    private final boolean localVersion;
    private final boolean remoteUrl;
    private final String contentMd5;

    private final IFileMetrics metrics;

    /**
     * Neighbour links filled in by setPreviousVersion and setNextVersion. Each setter changes only
     * this object, so the code that builds the chain must set both directions itself.
     */
    private ClientVersion previousVersion;
    private ClientVersion nextVersion;

    private final boolean contentAvailable;
    private final boolean binary;
    private final boolean image;

    public ClientVersion(int id, Date date, String author, String comment, String filePath, String localFilePath,
                         String scmVersion, String formattedScmVersion, Character changeType, boolean localVersion,
                         boolean remoteUrl, String contentMd5, IContentAccessor contentAccessor, IFileMetrics metrics,
                         boolean contentAvailable, boolean binary, boolean image)
    {
        super(id);
        this.date = date;
        this.author = author;
        this.comment = comment;
        this.filePath = filePath;
        this.localFilePath = localFilePath;
        this.scmVersion = scmVersion;
        this.formattedScmVersion = formattedScmVersion;
        this.changeType = changeType;
        this.localVersion = localVersion;
        this.remoteUrl = remoteUrl;
        this.contentMd5 = contentMd5;
        this.contentAccessor = contentAccessor;
        this.metrics = metrics;
        this.contentAvailable = contentAvailable;
        this.binary = binary;
        this.image = image;
        // Created after every other field has been assigned, so whatever the helper reads from
        // this version already holds its final value.
        this.versionImplHelper = new VersionImplHelper( this );
    }

    /**
     * Forwards to the accessor; any IOException it raises reaches the caller unchanged.
     */
    public InputStream getContentStream() throws IOException
    {
        return contentAccessor.getContentStream();
    }

    void setChangelist(ClientChangelist changelist)
    {
        this.changelist = changelist;
    }

    public ClientChangelist getChangelist()
    {
        return changelist;
    }

    public Date getDate()
    {
        return date;
    }

    public String getAuthor()
    {
        return author;
    }

    public String getComment()
    {
        return comment;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public String getLocalFilePath()
    {
        return localFilePath;
    }

    public String getScmVersion()
    {
        return scmVersion;
    }

    public String getFormattedScmVersion()
    {
        return formattedScmVersion;
    }

    public Character getChangeType()
    {
        return changeType;
    }

    public boolean isLocalVersion()
    {
        return localVersion;
    }

    public boolean isRemoteUrl()
    {
        return remoteUrl;
    }

    public String getContentMD5()
    {
        return contentMd5;
    }

    public IFileMetrics getMetrics()
    {
        return metrics;
    }

    void setPreviousVersion(ClientVersion previousVersion)
    {
        this.previousVersion = previousVersion;
    }

    public ClientVersion getPreviousVersion()
    {
        return previousVersion;
    }

    void setNextVersion(ClientVersion nextVersion)
    {
        this.nextVersion = nextVersion;
    }

    public ClientVersion getNextVersion()
    {
        return nextVersion;
    }

    public boolean isContentAvailable()
    {
        return contentAvailable;
    }

    public boolean isBinary()
    {
        return binary;
    }

    public boolean isImage()
    {
        return image;
    }

    /**
     * Both overloads hand the work to the VersionImplHelper that was given this version at
     * construction. The charset variant lets the caller choose the decoding, and VersionDiffUtils
     * passes a null charset when no charset option is chosen.
     */
    public String[] getContentAsLines() throws IOException
    {
        return versionImplHelper.getContentAsLines();
    }

    public String[] getContentAsLines(Charset charset) throws IOException
    {
        return versionImplHelper.getContentAsLines(charset);
    }
}
